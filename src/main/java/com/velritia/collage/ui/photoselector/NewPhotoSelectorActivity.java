/*
 * Multi-photo picker screen built on the Matisse library's album list and media grid, with a
 * PhotoSelectorFragment strip that holds the photos picked so far. onCreate reads the start
 * extras, fills the shared SelectionSpec and applies its theme, and initViews then wires the
 * views, fragments and album loading. Albums load asynchronously through mediaCollection, and
 * onAlbumLoad hands the cursor to the list adapter and posts selection of the saved album, which
 * setCurrentAlbum shows in the grid. A grid tap goes to the strip, the strip reports back through
 * onPhotoSelected, and onConfirm sends the chosen ids to a composer chosen by comeFrom.
 */
package com.velritia.collage.ui.photoselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellaria.ad.manager.BidIntersAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.compose.ComposeFreePhotoesActivity;
import com.velritia.collage.ui.compose.ComposePhotoesActivity;
import com.velritia.collage.ui.poster.activity.PosterComposeActivity;
import com.velritia.collagemaker.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter;
import com.velritia.collage.analytics.Analytics;

import java.util.ArrayList;

public class NewPhotoSelectorActivity extends BaseActivity implements PhotoSelectorFragment.SelectionListener, com.zhihu.matisse.internal.model.AlbumCollection.AlbumCallbacks, AdapterView.OnItemSelectedListener, View.OnClickListener, com.zhihu.matisse.internal.ui.MediaSelectionFragment.SelectionProvider, AlbumMediaAdapter.CheckStateListener, AlbumMediaAdapter.OnMediaClickListener {

    /**
     * Shared spec read back after the Matisse builder in onCreate has filled it; its themeId and
     * hasInited values decide how startup proceeds.
     */
    private com.zhihu.matisse.internal.entity.SelectionSpec selectionSpec;

    private FrameLayout backButton;

    /**
     * Either restored by tag in initViews or created for the first album in setCurrentAlbum; later
     * albums reuse it.
     */
    private com.zhihu.matisse.internal.ui.MediaSelectionFragment photoGridFragment;

    /**
     * Kept hidden until toggled; whether it is showing decides if back closes the list or the
     * whole screen.
     */
    private com.zhihu.matisse.internal.ui.AlbumListFragment albumListFragment;
    private com.zhihu.matisse.internal.ui.adapter.AlbumsAdapter albumCursorAdapter;
    /**
     * Last album sent to the grid; setCurrentAlbum compares ids against it so reselecting the same
     * album does nothing.
     */
    private Album currentAlbum;

    /**
     * Rotated to 180 while the album list is shown and back to 0 while it is hidden.
     */
    private ImageView arrowView;

    /**
     * Loads the album cursor and remembers the selected album position across saved instance
     * state.
     */
    private final com.zhihu.matisse.internal.model.AlbumCollection mediaCollection = new com.zhihu.matisse.internal.model.AlbumCollection();
    private SelectedItemCollection selectedItems;

    private TextView collectionNameView;

    private PhotoSelectorFragment selectedPhotoFragment;

    /**
     * Stays "" unless the start intent carries ComeFrom; onConfirm treats empty like "collage".
     */
    private String comeFrom;
    private static final String COME_FROM_KEY = "ComeFrom";
    private static final String POSTER_RES_ID_KEY = "Poster_ResId";
    private static final String POSTER_IMAGE_COUNT_KEY = "Poster_ImageCount";

    /**
     * Both stay 0 unless the matching extras are present; a positive image count sets the strip's
     * required count.
     */
    private int posterResId;
    private int posterImageCount;

    private NativeViewMulti bannerAdView;

    public NewPhotoSelectorActivity() {
        super();
        posterResId = 0;
        posterImageCount = 0;
        comeFrom = "";
        // selectedItems is created once per instance here, and provideSelectedItemCollection()
        // always returns this same object.
        selectedItems = new SelectedItemCollection(this);
    }

    /**
     * Logs clicks and the first shown ad under "MultiPickPhoto"; the banner is made visible only
     * when its first ad shows.
     */
    private void initBannerAd() {
        bannerAdView = findViewById(R.id.banner_native_view);

        bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
            @Override
            public void onClickedAd() {
                Analytics.logEvent("BannerADClicked", "in",
                        "MultiPickPhoto");
            }

            @Override
            public void onFirstShowAd() {
                Analytics.logEvent("BannerADShow", "in",
                        "MultiPickPhoto");
                if (bannerAdView != null) {
                    bannerAdView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Adds the list to container_collection already hidden, so it appears only when toggled; it
     * takes albumCursorAdapter, so it must run after that adapter exists.
     */
    private void initAlbumListFragment() {
        albumListFragment = albumListFragment.newInstance(albumCursorAdapter, this);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_collection, albumListFragment)
                .hide(albumListFragment)
                .commit();
    }

    private void initViews(Bundle savedInstanceState) {
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        collectionNameView = findViewById(R.id.tv_collection_name);
        arrowView = findViewById(R.id.img_arraw);

        // Finding a fragment restored after recreation lets setCurrentAlbum switch its album
        // instead of adding a second grid.
        photoGridFragment = (com.zhihu.matisse.internal.ui.MediaSelectionFragment) getSupportFragmentManager().findFragmentByTag(com.zhihu.matisse.internal.ui.MediaSelectionFragment.class.getSimpleName());

        selectedPhotoFragment = PhotoSelectorFragment.newInstance(this);
        // For example startForPosterWithRes with imageCount 4 makes the strip require 4 photos; 0
        // leaves its default.
        if (posterImageCount > 0) {
            selectedPhotoFragment.setRequiredCount(posterImageCount);
        }
        // Restores the grid's selection state from the saved bundle, if any.
        selectedItems.onCreate(savedInstanceState);

        // The adapter must exist before mediaCollection is set up, because onAlbumLoad and
        // onAlbumReset use it without a null check.
        albumCursorAdapter = new com.zhihu.matisse.internal.ui.adapter.AlbumsAdapter(this, null, false);
        initAlbumListFragment();
        // Registers this activity for album callbacks, restores the saved album position, then
        // starts the asynchronous load that ends in onAlbumLoad.
        mediaCollection.onCreate(this, this);
        mediaCollection.onRestoreInstanceState(savedInstanceState);
        mediaCollection.loadAlbums();

        // Puts the strip into its container; commitAllowingStateLoss does not throw if the state
        // was already saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_selected_photo, selectedPhotoFragment)
                .replace(R.id.container_collection, albumListFragment)
                .commitAllowingStateLoss();

        findViewById(R.id.btn_album).setOnClickListener(v -> onAlbumButtonClick(v));

        // Flips the list's visibility only if the list fragment is already added at this point;
        // otherwise nothing changes.
        toggleAlbumList();

        initBannerAd();
    }

    private void onAlbumButtonClick(View v) {
        toggleAlbumList();
    }

    /**
     * Runs after onAlbumLoad and reads the album at the saved position; the title is updated only
     * while the name view is visible.
     */
    private void onAlbumCursorLoaded(Cursor cursor) {
        cursor.moveToPosition(mediaCollection.getCurrentSelection());
        Album album = Album.valueOf(cursor);
        // Only the all-media album gets the capture count, and only when the spec's capture flag is set.
        if (album.isAll() && com.zhihu.matisse.internal.entity.SelectionSpec.getInstance().capture) {
            album.addCaptureCount();
        }

        String albumName = album.getDisplayName(this);
        if (collectionNameView.getVisibility() == View.VISIBLE) {
            collectionNameView.setText(albumName);
        }
        setCurrentAlbum(album);
    }

    /**
     * The same album id returns early, so the grid is not reloaded; a new album is either given to
     * a fresh grid or passed to switchAlbum.
     */
    private void setCurrentAlbum(Album a) {
        if (a != null && currentAlbum != null &&
                a.getId().equals(currentAlbum.getId())) {
            return;
        }

        currentAlbum = a;

        // The first album adds the grid fragment under its tag; later albums reuse it through switchAlbum.
        if (photoGridFragment == null) {
            photoGridFragment = com.zhihu.matisse.internal.ui.MediaSelectionFragment.newInstance(a);
            getSupportFragmentManager().
                    beginTransaction()
                    .replace(R.id.container_photo, photoGridFragment, com.zhihu.matisse.internal.ui.MediaSelectionFragment.class.getSimpleName())
                    .commit();
        } else {
            photoGridFragment.switchAlbum(a);
        }
    }

    /**
     * Each field keeps its constructor default when its key is absent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(COME_FROM_KEY)) {
                comeFrom = intent.getStringExtra(COME_FROM_KEY);
            }

            if (intent.hasExtra(POSTER_RES_ID_KEY)) {
                posterResId = intent.getIntExtra(POSTER_RES_ID_KEY, 0);
            }

            if (intent.hasExtra(POSTER_IMAGE_COUNT_KEY)) {
                posterImageCount = intent.getIntExtra(POSTER_IMAGE_COUNT_KEY, 0);
            }
        }
    }

    /**
     * The "freeCollage" tag makes onConfirm open ComposeFreePhotoesActivity.
     */
    public static void startForFreeCollage(Activity activity) {
        Intent intent = new Intent(activity, NewPhotoSelectorActivity.class);
        intent.putExtra(COME_FROM_KEY, "freeCollage");
        activity.startActivity(intent);

    }

    /**
     * No extras, so comeFrom stays "" and confirmed photos go to ComposePhotoesActivity; a null
     * activity is ignored.
     */
    public static void startSelector(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewPhotoSelectorActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * The "poster" tag sends photos to PosterComposeActivity without a resource, and selection
     * keeps the 9 limit.
     */
    public static void startForPoster(Activity activity) {
        Intent intent = new Intent(activity, NewPhotoSelectorActivity.class);
        intent.putExtra(COME_FROM_KEY, "poster");
        activity.startActivity(intent);
    }

    /**
     * Here imageCount caps the selection and sets the strip's required count, and both values are
     * forwarded to the poster composer.
     */
    public static void startForPosterWithRes(Activity activity, int imageCount, int resId) {
        Intent intent = new Intent(activity, NewPhotoSelectorActivity.class);
        intent.putExtra(COME_FROM_KEY, "poster_with_res");
        intent.putExtra(POSTER_IMAGE_COUNT_KEY, imageCount);
        intent.putExtra(POSTER_RES_ID_KEY, resId);
        activity.startActivity(intent);
    }


    /**
     * Selection of the album is posted to the main looper, so it runs after this callback returns
     * and after the adapter holds the cursor.
     */
    @Override
    public void onAlbumLoad(Cursor cursor) {
        albumCursorAdapter.swapCursor(cursor);
        // select default album.
        new Handler(Looper.getMainLooper()).post(() -> onAlbumCursorLoaded(cursor));
    }

    /**
     * Drops the cursor from the adapter so the list no longer reads it.
     */
    @Override
    public void onAlbumReset() {
        albumCursorAdapter.swapCursor(null);
    }

    /**
     * Only hands the item to the strip; the item reaches selectedItems later, through
     * onPhotoSelected.
     */
    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {
        selectedPhotoFragment.addPhoto(item);
    }

    /**
     * Refreshing lets the grid's checked state match selectedItems; the null check covers calls
     * made before the first album creates the grid.
     */
    @Override
    public void onPhotoSelected(Item item) {
        selectedItems.add(item);
        if (photoGridFragment != null) {
            photoGridFragment.refreshMediaGrid();
        }
    }

    @Override
    public SelectedItemCollection provideSelectedItemCollection() {
        return selectedItems;
    }

    /**
     * An open album list is closed first, otherwise the screen finishes; any exception from the
     * transaction is printed and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (albumListFragment != null
                    && albumListFragment.isAdded()
                    && !albumListFragment.isHidden()) {
                toggleAlbumList();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The back button follows the same rule as the system back key; clicks on other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:

                if (albumListFragment != null
                        && albumListFragment.isAdded()
                        && !albumListFragment.isHidden()) {
                    toggleAlbumList();
                } else {
                    finish();
                }

                break;
        }
    }

    /**
     * Extras are read first because the limit depends on them, and the spec must be built before
     * setTheme and super.onCreate. For example "poster_with_res" with count 3 gives maxSelectable
     * 3, while "poster", or a count of 0, gives 9.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        readIntentExtras();
        boolean limitToPosterCount = "poster_with_res".equals(comeFrom)
                && posterImageCount != 0;
        com.zhihu.matisse.Matisse.from(this)
                .choose(com.zhihu.matisse.MimeType.ofImage())
                .countable(limitToPosterCount ? true : true)
                .showSingleMediaType(true)
                //set max choice count
                .maxSelectable(limitToPosterCount ? posterImageCount : 9)
                .spanCount(4)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new com.zhihu.matisse.engine.impl.GlideEngine())
                .showPreview(false);

        selectionSpec = com.zhihu.matisse.internal.entity.SelectionSpec.getInstance();
        setTheme(selectionSpec.themeId);

        super.onCreate(savedInstanceState);
        // When the spec's hasInited flag is unset, the screen closes with RESULT_CANCELED before any view
        // is set up.
        if (!selectionSpec.hasInited) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_new_photo_selector);
        initViews(savedInstanceState);
    }

    /**
     * Saving the album position lets a recreated screen reopen the same album through
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mediaCollection.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when an album is picked in the list; it stores the position for saved state, shows
     * that album, then closes the list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mediaCollection.setStateCurrentSelection(position);
        albumCursorAdapter.getCursor().moveToPosition(position);
        Album album = Album.valueOf(albumCursorAdapter.getCursor());
        if (album.isAll() && com.zhihu.matisse.internal.entity.SelectionSpec.getInstance().capture) {
            album.addCaptureCount();
        }

        String albumName = album.getDisplayName(this);
        if (collectionNameView.getVisibility() == View.VISIBLE) {
            collectionNameView.setText(albumName);
        }

        setCurrentAlbum(album);

        toggleAlbumList();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Does nothing until the list fragment is added; each call shows or hides it with the slide
     * animations and rotates the arrow to match.
     */
    private void toggleAlbumList() {
        if (albumListFragment != null && albumListFragment.isAdded()) {

            if (albumListFragment.isHidden()) {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.trans_down_in, R.anim.trans_up_out).show(albumListFragment).commitAllowingStateLoss();
                arrowView.setRotation(180);
            } else {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.trans_down_in, R.anim.trans_up_out).hide(albumListFragment).commitAllowingStateLoss();
                arrowView.setRotation(0);
            }
        }
    }

    @Override
    public void onUpdate() {

    }

    /**
     * Failures are printed and recorded to Crashlytics, so an ad error does not close the screen.
     */
    private void showInterstitialAd() {
        try {
            BidIntersAdManager.getInstance().showInterstitialAd(this, "photo_select");
            Analytics.logEvent("AD_INTERSTITIAL_SHOW_EVENT",
                    "where",
                    "MultiPhoto");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }




    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Checked on every resume, including returning from a composer, and the interstitial shows
     * only when both manager checks pass.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (BidIntersAdManager.getInstance().canShow() && BidIntersAdManager.getInstance().canShowNoLimit()) {
            showInterstitialAd();
        }

    }

    /**
     * Tags are compared ignoring case; the ids travel under "CollageIds", and an unrecognised
     * comeFrom starts nothing.
     */
    @Override
    public void onConfirm(ArrayList<String> idList) {
        if (TextUtils.isEmpty(comeFrom)
                || comeFrom.equalsIgnoreCase("collage")) {
            Intent intent = new Intent(this, ComposePhotoesActivity.class);
            intent.putStringArrayListExtra("CollageIds", idList);
            startActivity(intent);
        } else if (comeFrom.equalsIgnoreCase("freeCollage")) {
            Intent intent = new Intent(this, ComposeFreePhotoesActivity.class);
            intent.putStringArrayListExtra("CollageIds", idList);
            startActivity(intent);
        } else if (comeFrom
                .equalsIgnoreCase("poster")) {
            Intent intent = new Intent(this, PosterComposeActivity.class);
            intent.putStringArrayListExtra("CollageIds", idList);
            startActivity(intent);
        } else if (comeFrom
                .equalsIgnoreCase("poster_with_res")) {
            Intent intent = new Intent(this, PosterComposeActivity.class);
            intent.putStringArrayListExtra("CollageIds", idList);
            intent.putExtra("post_resid", posterResId);
            intent.putExtra("post_imagecount", posterImageCount);
            startActivity(intent);
        }
    }
}
