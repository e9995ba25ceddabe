/*
 * Shows photos from two index-paired path lists in a ViewPager whose adapter reads the processed
 * list directly, so removing an entry and calling notifyDataSetChanged rebuilds the pages. A
 * delete removes the shown entry from both lists at the same index, deletes both files, and
 * records the processed path. Every way out passes through onBackPressed, which sets RESULT_OK
 * with the recorded paths, even when none were deleted. The page counter is refreshed on page
 * changes and after each delete.
 */
package com.velritia.collage.ui.tusdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import java.util.ArrayList;

/**
 * Preview of the photos just taken on the camera screen, one page each. A photo can be deleted
 * (its file goes too); leaving the screen returns the deleted paths to the camera screen under
 * "DELETE_ITEMS_STRING" (request 1005), so it drops them from its own lists.
 */
public class PhotosPreviewActivity extends BaseActivity {
    /**
     * Request code that start uses; the caller matches it in its result handling.
     */
    public static final int REQUEST_CODE = 1005;
    public static final String EXTRA_PHOTOS = "PHOTOS";
    public static final String EXTRA_RAW_PHOTOS = "RAW_PHOTOS";
    public static final String EXTRA_DELETE_ITEMS = "DELETE_ITEMS_STRING";

    /**
     * photoPaths drives the adapter and the counter; rawPhotoPaths is only kept in step with it
     * for deletion.
     */
    private final ArrayList<String> photoPaths = new ArrayList<String>();
    private final ArrayList<String> rawPhotoPaths = new ArrayList<String>();
    /**
     * Processed paths deleted on this screen, in delete order; raw paths are not recorded.
     */
    private final ArrayList<String> deletedPaths = new ArrayList<String>();

    private ViewPager photoPager;
    private TextView indexText;
    private PhotoPagerAdapter adapter;

    /**
     * The lists are paired by index: processedPaths[i] was made from rawPaths[i].
     */
    public static void start(Activity activity, ArrayList<String> processedPaths, ArrayList<String> rawPaths) {
        Intent intent = new Intent(activity, PhotosPreviewActivity.class);
        // Copies, so the caller's lists are not tied to the intent.
        intent.putStringArrayListExtra(EXTRA_PHOTOS, new ArrayList<String>(processedPaths));
        intent.putStringArrayListExtra(EXTRA_RAW_PHOTOS, new ArrayList<String>(rawPaths));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_preview);

        // Either extra may be missing; the lists then stay empty and the pager has no pages.
        ArrayList<String> photos = getIntent().getStringArrayListExtra(EXTRA_PHOTOS);
        ArrayList<String> raws = getIntent().getStringArrayListExtra(EXTRA_RAW_PHOTOS);
        if (photos != null) photoPaths.addAll(photos);
        if (raws != null) rawPhotoPaths.addAll(raws);

        photoPager = findViewById(R.id.photo_pager);
        indexText = findViewById(R.id.tv_photo_index);
        adapter = new PhotoPagerAdapter();
        photoPager.setAdapter(adapter);
        photoPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndex();
            }
        });
        // The newest photo is shown first.
        photoPager.setCurrentItem(Math.max(0, photoPaths.size() - 1), false);
        // Needed once here, because setCurrentItem without a change of page may not call
        // onPageSelected.
        updateIndex();

        findViewById(R.id.btn_preview_back).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_preview_delete).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                deleteCurrent();
            }
        });
    }

    /**
     * Deletes the shown photo and its raw copy. With no photo left the screen closes.
     */
    private void deleteCurrent() {
        // Guards against an empty pager, where the current item is 0 but there is no photo.
        int index = photoPager.getCurrentItem();
        if (index < 0 || index >= photoPaths.size()) {
            return;
        }
        // Removing at the same index from both lists keeps them paired for later deletes.
        String path = photoPaths.remove(index);
        deletedPaths.add(path);
        PhotoFileUtils.deleteFile(path);
        // A raw list shorter than the processed one leaves the photo's raw file, if any, in place.
        if (index < rawPhotoPaths.size()) {
            PhotoFileUtils.deleteFile(rawPhotoPaths.remove(index));
        }
        // Must come after the removal: the adapter reads photoPaths for its count and pages.
        adapter.notifyDataSetChanged();
        // Deleting the last photo closes the screen through onBackPressed, so the result is still
        // set.
        if (photoPaths.isEmpty()) {
            onBackPressed();
            return;
        }
        updateIndex();
    }

    private void updateIndex() {
        if (photoPaths.isEmpty()) {
            indexText.setText("");
        } else {
            // One-based for display: item 0 of 3 reads "1/3".
            indexText.setText((photoPager.getCurrentItem() + 1) + "/" + photoPaths.size());
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The list of this instance is put in directly; an empty list tells the caller that
        // nothing was deleted.
        data.putStringArrayListExtra(EXTRA_DELETE_ITEMS, deletedPaths);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photoPaths.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The path as tag lets a page be matched to its photo.
            imageView.setTag(photoPaths.get(position));
            Glide.with(imageView).load(photoPaths.get(position)).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Each page is a bare ImageView, so the object returned by instantiateItem is the view
            // itself.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are rebuilt after a delete.
            return POSITION_NONE;
        }
    }
}
