/*
 * Keeps the picked gallery items in a horizontal strip, in pick order, up to a cap, and can
 * require an exact count before their content Uri strings go to a listener. The grid's screen
 * calls addPhoto, which checks the cap, appends through the private adapter, scrolls to the end
 * and tells the listener. A tap on a thumbnail sends its adapter position back to removePhoto.
 * updateTitle rebuilds the heading after each add or remove and once when the view is created. The
 * listener is set only in newInstance and cleared in onDestroy, so adds and confirmations after
 * that reach no one.
 */
package com.velritia.collage.ui.photoselector;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;
import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom strip of NewPhotoSelectorActivity: the photos picked from the grid, in the order they were
 * picked. A tap on a photo in the strip takes it out again; the next button hands the photos' content
 * Uris, as strings, to the screen.
 */
public class PhotoSelectorFragment extends BaseFragment {

    public interface SelectionListener {
        /**
         * A photo was taken into the strip.
         */
        void onPhotoSelected(Item item);

        /**
         * The user confirmed the strip; idList holds each photo's content Uri in strip order.
         */
        void onConfirm(ArrayList<String> idList);
    }

    /**
     * The most photos the strip takes when no required count is set.
     */
    private final int maxCount = 9;
    /**
     * When above 0, the strip takes at most this many photos and confirming needs exactly this many.
     */
    private int requiredCount = 0;

    private SelectionListener selectionListener;
    private PhotoAdapter photoAdapter;
    private RecyclerView photoRecyclerView;
    private TextView titleView;

    /**
     * The listener lives in a plain field rather than in the arguments, so a fragment the system
     * re-creates from saved state starts with a null listener.
     */
    public static PhotoSelectorFragment newInstance(SelectionListener selectionListener) {
        PhotoSelectorFragment fragment = new PhotoSelectorFragment();
        fragment.selectionListener = selectionListener;
        return fragment;
    }

    /**
     * Set this before photos are added: the title is not refreshed here, only on the next add,
     * remove or view creation.
     */
    public void setRequiredCount(int requiredCount) {
        this.requiredCount = requiredCount;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selector_scroll, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoRecyclerView = view.findViewById(R.id.recycler_view);
        photoRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Computed once, when the decoration is built: 8 dp converted to pixels, used as a
            // right-side gap only.
            int offset = DensityUtil.dp2px(getContext(), 8.0F);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, offset, 0);
            }
        });
        // Removal goes through the fragment so the title is refreshed too; the adapter alone never
        // touches the title.
        photoAdapter = new PhotoAdapter(position -> removePhoto(position));
        photoRecyclerView.setAdapter(photoAdapter);
        titleView = view.findViewById(R.id.tv_title);

        view.findViewById(R.id.btn_next).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                confirmSelection();
            }
        });
        // Shows the empty-strip title, since no add or remove has run yet.
        updateTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        selectionListener = null;
    }

    /**
     * Takes item into the strip and tells the screen, unless the strip is full; then a tip says how
     * many it takes. Does nothing before the view exists.
     */
    public void addPhoto(Item item) {
        if (photoAdapter == null) {
            return;
        }
        // Example: requiredCount 3 caps the strip at 3; requiredCount 0 falls back to the default
        // 9.
        int limit = requiredCount > 0 ? requiredCount : maxCount;
        if (photoAdapter.getItemCount() >= limit) {
            showTip(R.string.photo_selected_Max, limit);
            return;
        }
        photoAdapter.addItem(item);
        // The new item is appended last, so this brings the newest thumbnail into view.
        photoRecyclerView.scrollToPosition(photoAdapter.getItemCount() - 1);
        updateTitle();
        if (selectionListener != null) {
            selectionListener.onPhotoSelected(item);
        }
    }

    private void removePhoto(int position) {
        // Only adds are reported to the listener; a removal is not.
        photoAdapter.removeAt(position);
        updateTitle();
    }

    /**
     * An empty strip, or one short of the required count, shows a tip instead.
     */
    private void confirmSelection() {
        int count = photoAdapter.getItemCount();
        if (count == 0) {
            if (requiredCount > 0) {
                showTip(R.string.photo_selected_Tip, requiredCount);
            } else {
                Toast.makeText(getContext(), R.string.photo_selected_zero, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Example: with requiredCount 4, a strip of 3 only shows the tip. A count above 4 can only
        // happen if requiredCount was lowered after photos were added.
        if (requiredCount > 0 && count != requiredCount) {
            showTip(R.string.photo_selected_Tip, requiredCount);
            return;
        }
        if (selectionListener != null) {
            selectionListener.onConfirm(photoAdapter.getUriStrings());
        }
    }

    private void showTip(int textId, int count) {
        // Puts the count in place of every capital N in the resource text by plain string
        // replacement, not by format arguments.
        String tip = getString(textId).replace("N", String.valueOf(count));
        Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
    }

    private void updateTitle() {
        int count = photoAdapter.getItemCount();
        if (requiredCount > 0) {
            String tip = getString(R.string.photo_selected_Tip).replace("N", String.valueOf(requiredCount));
            // Example: with requiredCount 4 and 2 photos picked, the title is the tip followed by
            // " (2)".
            titleView.setText(count == 0 ? tip : String.format("%s (%d)", tip, count));
        } else if (count == 0) {
            titleView.setText(R.string.select_photos);
        } else {
            // The resource is formatted with the count and then parsed as HTML, so it may carry
            // markup.
            titleView.setText(Html.fromHtml(getString(R.string.format_photos_selected, count)));
        }
    }

    private static class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        interface ItemClickListener {
            void onItemClicked(int position);
        }

        private final List<Item> photos = new ArrayList<>();
        private final ItemClickListener clickListener;

        PhotoAdapter(ItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_selector, parent, false);
            return new PhotoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            // The listener is set again on every bind. It reads the position at tap time, so a
            // thumbnail shifted by an earlier removal still removes its own item. A tap whose
            // position is NO_POSITION, such as one on an item already being removed, is ignored.
            holder.itemView.setOnClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onItemClicked(adapterPosition);
                }
            });
            // Loads the item's content Uri with a placeholder and a cross-fade, showing a
            // one-third-size thumbnail first.
            Glide.with(holder.itemView).load(photos.get(position).getContentUri())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.placeholderOf(R.mipmap.gr_photo_holder))
                    .thumbnail(0.33F)
                    .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        void addItem(Item item) {
            photos.add(item);
            // Item-level notifications keep the insert and remove animations instead of rebinding
            // the whole list.
            notifyItemInserted(photos.size() - 1);
        }

        void removeAt(int position) {
            photos.remove(position);
            notifyItemRemoved(position);
        }

        ArrayList<String> getUriStrings() {
            ArrayList<String> result = new ArrayList<>();
            for (Item item : photos) {
                // Strings follow the list order: the pick order, minus any removed photos.
                result.add(item.getContentUri().toString());
            }
            return result;
        }

        static class PhotoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            PhotoViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.img_photo);
            }
        }
    }
}
