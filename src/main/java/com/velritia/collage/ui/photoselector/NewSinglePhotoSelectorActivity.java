/*
 * Single-photo picker that uses the same Matisse album list and media grid, where tapping a
 * thumbnail acts on that photo at once instead of collecting picks. onCreate limits the shared
 * SelectionSpec to one image, checks hasInited, reads the start extras and then calls initViews,
 * which wires the album list and starts the asynchronous album load. onAlbumLoad posts selection
 * of the saved album, and setCurrentAlbum shows it in the grid. onMediaClick returns the photo's
 * URI as a result when started for one, and otherwise routes it by comeFrom to the PIP editor, to
 * Art Lab, or through MultiEditFragment. Back closes an open album list first, and otherwise
 * finishes, going through MainActivity when started by startGoHome.
 */
package com.velritia.collage.ui.photoselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellaria.ad.manager.BidIntersAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.pip.activity.PIPStyleActivity;
import com.velritia.collage.ui.artlab.ArtLabEditActivity;
import com.velritia.collage.ui.common.BaseEditFragmentActivity;
import com.velritia.collage.ui.main.MainActivity;
import com.velritia.collage.ui.tusdk.adjust.MultiEditFragment;
import com.velritia.collagemaker.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.velritia.collage.analytics.Analytics;

public class NewSinglePhotoSelectorActivity extends BaseEditFragmentActivity implements com.zhihu.matisse.internal.model.AlbumCollection.AlbumCallbacks,
        AdapterView.OnItemSelectedListener, View.OnClickListener, com.zhihu.matisse.internal.ui.MediaSelectionFragment.SelectionProvider,
        com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter.CheckStateListener, com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter.OnMediaClickListener {

    /**
     * The keys are public, so callers can read REQUEST_URI_KEY from the returned result intent.
     */
    public static final String REQUEST_FOR_RESULT_CODE_KEY = "requestForResultCode";
    public static final String REQUEST_URI_KEY = "RequestUriString";
    public static final String GO_HOME_KEY = "key_GoHome";
    public static final String FUNCTION_KEY = "key_Function";
    public static final String COME_FROM_KEY = "key_ComeFrom";
    public static final String RES_ID_KEY = "key_ResId";
    public static final String LIST_ID_KEY = "key_ListId";

    private int requestCode;
    /**
     * Only startGoHome sets this to true; finishToMain reads it.
     */
    private boolean goHome;
    /**
     * functionType, resId and listId are forwarded to the editor opened through MultiEditFragment,
     * and resId is also passed to the PIP editor.
     */
    private int functionType;
    private int comeFrom;
    private int resId;
    private int listId;

    private com.zhihu.matisse.internal.entity.SelectionSpec selectionSpec;

    private FrameLayout backButton;

    private com.zhihu.matisse.internal.ui.MediaSelectionFragment photoGridFragment;
    private com.zhihu.matisse.internal.ui.AlbumListFragment albumListFragment;
    private com.zhihu.matisse.internal.ui.adapter.AlbumsAdapter albumCursorAdapter;
    private Album currentAlbum;

    private ImageView arrowView;

    private final com.zhihu.matisse.internal.model.AlbumCollection mediaCollection = new com.zhihu.matisse.internal.model.AlbumCollection();
    private SelectedItemCollection selectedItems;

    private TextView collectionNameView;
    /**
     * Made visible each time setCurrentAlbum shows a new album.
     */
    private View photoContainer;

    private NativeViewMulti bannerAdView;



    public NewSinglePhotoSelectorActivity() {
        super();
        selectedItems = new SelectedItemCollection(this);
        // -1 means the screen was not started for a result; onMediaClick treats any value above 0 as a
        // result request.
        requestCode = -1;
        goHome = false;
        functionType = 0;
        // comeFrom is 0 for the default editor, 1 for PIP, 2 for Art Lab and 3 from
        // startFromOther. Only 1 and 2 route anywhere in onMediaClick.
        comeFrom = 0;
        resId = 0;
        listId = 0;
    }

    /**
     * Does nothing until the list fragment is added; each call shows or hides it with fade
     * animations through a plain commit and rotates the arrow to match.
     */
    private void toggleAlbumList() {
        if (albumListFragment != null && albumListFragment.isAdded()) {

            if (albumListFragment.isHidden()) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out)
                        .show(albumListFragment)
                        .commit();
                arrowView.setRotation(180);
            } else {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out).hide(albumListFragment).commit();
                arrowView.setRotation(0);
            }
        }
    }

    /**
     * No extras, so a tap opens the default editor with function 0.
     */
    public static void startSelector(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Function and resource id go to the default editor; listId stays 0.
     */
    public static void startWithFunction(Activity activity, int function, int resId) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            intent.putExtra(FUNCTION_KEY, function);
            intent.putExtra(RES_ID_KEY, resId);
            activity.startActivity(intent);
        }
    }

    /**
     * Same as startWithFunction, and also forwards a list id to the editor.
     */
    public static void startWithFunctionAndList(Activity activity, int function, int resId, int listId) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            intent.putExtra(FUNCTION_KEY, function);
            intent.putExtra(RES_ID_KEY, resId);
            intent.putExtra(LIST_ID_KEY, listId);
            activity.startActivity(intent);
        }
    }


    /**
     * The code is both stored as an extra and used as the activity request code; onMediaClick
     * returns a result only when it is above 0, so a code of 0 takes the editor path.
     */
    public static void startForResult(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            intent.putExtra(REQUEST_FOR_RESULT_CODE_KEY, requestCode);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Only this starter sets goHome, so back or close reopens MainActivity.
     */
    public static void startGoHome(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            intent.putExtra(GO_HOME_KEY, true);
            activity.startActivity(intent);
        }
    }

    /**
     * The selector is not finished here, so it remains under the Art Lab screen.
     */
    private void openArtLabEditor(final String uriString) {
        ArtLabEditActivity.start(this, uriString, 0);
    }


    /**
     * comeFrom 2 makes a tap open Art Lab.
     */
    public static void startForArtLab(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            intent.putExtra(COME_FROM_KEY, 2);
            activity.startActivity(intent);
        }
    }

    /**
     * comeFrom 3 matches neither branch in onMediaClick, so a tap there opens nothing.
     */
    public static void startFromOther(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            intent.putExtra(COME_FROM_KEY, 3);
            activity.startActivity(intent);
        }
    }

    /**
     * comeFrom 1 with resId makes a tap open the PIP editor with that resource.
     */
    public static void startForPip(Activity activity, int resId) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewSinglePhotoSelectorActivity.class);
            intent.putExtra(COME_FROM_KEY, 1);
            intent.putExtra(RES_ID_KEY, resId);
            activity.startActivity(intent);
        }
    }

    /**
     * Unlike the other editors, PIP finishes the selector and replaces the default exit animation.
     */
    private void openPipEditor(final String uriString) {
        PIPStyleActivity.startFromPhoto(this, uriString, resId);
        finish();
        overridePendingTransition(R.anim.activity_hold, R.anim.lsq_pull_y_out);
    }

    /**
     * The selector stays open below the editor.
     */
    private void openTuSdkEditor(final String uriString) {
        MultiEditFragment.startEditorWithFunction(this, uriString, functionType, resId, listId);
    }

    /**
     * The caller receives RESULT_OK with the URI string under REQUEST_URI_KEY, and the selector
     * closes.
     */
    private void returnSelectedUri(String uriString) {
        Intent intent = new Intent();
        intent.putExtra(REQUEST_URI_KEY, uriString);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With goHome set, FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and clears
     * the activities above it before this one finishes.
     */
    private void finishToMain() {
        if (goHome) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Logs clicks and the first shown ad under "SinglePickPhoto"; the banner is made visible only
     * when its first ad shows.
     */
    private void initBannerAd() {
        bannerAdView = findViewById(R.id.banner_native_view);

        bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
            @Override
            public void onClickedAd() {
                Analytics.logEvent("BannerADClicked", "in",
                        "SinglePickPhoto");
            }

            @Override
            public void onFirstShowAd() {
                Analytics.logEvent("BannerADShow", "in",
                        "SinglePickPhoto");
                if (bannerAdView != null) {
                    bannerAdView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Adds the list to container_collection already hidden; it takes albumCursorAdapter, so it
     * must run after that adapter exists.
     */
    private void initAlbumListFragment() {
        albumListFragment = albumListFragment.newInstance(albumCursorAdapter, this);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_collection, albumListFragment)
                .hide(albumListFragment)
                .commit();
    }

    /**
     * Unlike the multi-photo screen there is no picked-photo strip; the order below keeps the
     * adapter ready before albums can load.
     */
    private void initViews(Bundle savedInstanceState) {
        photoContainer = findViewById(R.id.container_photo);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        collectionNameView = findViewById(R.id.tv_collection_name);
        arrowView = findViewById(R.id.img_arraw);

        // A grid restored after recreation is reused by tag, so setCurrentAlbum switches its album
        // instead of adding another.
        photoGridFragment = (com.zhihu.matisse.internal.ui.MediaSelectionFragment) getSupportFragmentManager().findFragmentByTag(com.zhihu.matisse.internal.ui.MediaSelectionFragment.class.getSimpleName());

        // Restores the grid's selection state from the saved bundle, if any.
        selectedItems.onCreate(savedInstanceState);

        // The adapter must exist before mediaCollection is set up, because onAlbumLoad and
        // onAlbumReset use it without a null check.
        albumCursorAdapter = new com.zhihu.matisse.internal.ui.adapter.AlbumsAdapter(this, null, false);

        initAlbumListFragment();

        // Registers this activity for album callbacks, restores the saved album position, then
        // starts the load that ends in onAlbumLoad.
        mediaCollection.onCreate(this, this);
        mediaCollection.onRestoreInstanceState(savedInstanceState);
        mediaCollection.loadAlbums();

        findViewById(R.id.btn_album).setOnClickListener(v -> onAlbumButtonClick(v));

        // Flips the list's visibility only if the list fragment is already added at this point.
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
     * The same album id returns early; otherwise the photo container is shown and the album goes
     * to a new grid or through switchAlbum.
     */
    private void setCurrentAlbum(Album a) {
        if (a != null && currentAlbum != null &&
                a.getId().equals(currentAlbum.getId())) {
            return;
        }

        currentAlbum = a;
        photoContainer.setVisibility(View.VISIBLE);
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
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.hasExtra(REQUEST_FOR_RESULT_CODE_KEY)) {
                requestCode = intent.getIntExtra(REQUEST_FOR_RESULT_CODE_KEY, -1);
            }

            if (intent.hasExtra(GO_HOME_KEY)) {
                goHome = intent.getBooleanExtra(GO_HOME_KEY, false);
            }

            if (intent.hasExtra(FUNCTION_KEY)) {
                functionType = intent.getIntExtra(FUNCTION_KEY, 0);
            }

            if (intent.hasExtra(COME_FROM_KEY)) {
                comeFrom = intent.getIntExtra(COME_FROM_KEY, 0);
            }

            if (intent.hasExtra(RES_ID_KEY)) {
                resId = intent.getIntExtra(RES_ID_KEY, 0);
            }

            if (intent.hasExtra(LIST_ID_KEY)) {
                listId = intent.getIntExtra(LIST_ID_KEY, 0);
            }
        }
    }


    /**
     * Selection is posted to the main looper, so it runs after this callback and after the adapter
     * holds the cursor.
     */
    @Override
    public void onAlbumLoad(Cursor cursor) {
        albumCursorAdapter.swapCursor(cursor);
        // select default album.
        new Handler(Looper.getMainLooper()).post(() -> onAlbumCursorLoaded(cursor));
    }

    @Override
    public void onAlbumReset() {
        albumCursorAdapter.swapCursor(null);
    }

    /**
     * requestCode is checked before comeFrom. For example startForPip(activity, 7) leaves
     * requestCode at -1 and sets comeFrom 1, so a tap opens the PIP editor with resId 7.
     */
    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {
        String uriString = item.getContentUri().toString();
        if (requestCode > 0) {
            // special for result.
            returnSelectedUri(uriString);
        } else {
            if (comeFrom > 0) {
                if (comeFrom == 1) {
                    openPipEditor(uriString);
                } else if (comeFrom == 2) {
                    openArtLabEditor(uriString);
                }
            } else {
                openTuSdkEditor(uriString);
            }
        }
    }

    /**
     * The same collection object on every call, created in the constructor.
     */
    @Override
    public SelectedItemCollection provideSelectedItemCollection() {
        return selectedItems;
    }

    /**
     * An open album list is closed first, otherwise finishToMain runs; any exception is printed
     * and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (albumListFragment != null
                    && albumListFragment.isAdded()
                    && !albumListFragment.isHidden()) {
                toggleAlbumList();
            } else {
                finishToMain();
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
                    finishToMain();
                }

                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The limit is one photo, and onMediaClick acts on the tapped item directly.
        com.zhihu.matisse.Matisse.from(this)
                .choose(com.zhihu.matisse.MimeType.ofImage())
                .countable(false)
                .showSingleMediaType(true)
                //set max choice count
                .maxSelectable(1)
                .spanCount(4)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new com.zhihu.matisse.engine.impl.GlideEngine())
                .showPreview(true);

        // The theme must be applied before super.onCreate inflates anything.
        selectionSpec = com.zhihu.matisse.internal.entity.SelectionSpec.getInstance();
        setTheme(selectionSpec.themeId);

        super.onCreate(savedInstanceState);
        // When the spec's hasInited flag is unset, the screen closes with RESULT_CANCELED before the
        // layout is set.
        if (!selectionSpec.hasInited) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_single_photo_selector);

        // Extras are read only after the spec check, so a cancelled start never reads them. They
        // must be set before the first tap reaches onMediaClick.
        readIntentExtras();
        initViews(savedInstanceState);
    }


    /**
     * Saving the album position lets a recreated screen reopen the same album.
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

    @Override
    public void onUpdate() {

    }

    /**
     * Failures are printed and recorded to Crashlytics, so an ad error does not close the screen.
     */
    private void showInterstitialAd() {
        try {
            BidIntersAdManager.getInstance().showInterstitialAd(this, "single_photo_select");
            Analytics.logEvent("AD_INTERSTITIAL_SHOW_EVENT",
                    "where",
                    "SinglePhoto");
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
     * Checked on every resume, including returning from an editor left open below, and the
     * interstitial shows only when both manager checks pass.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (BidIntersAdManager.getInstance().canShow() && BidIntersAdManager.getInstance().canShowNoLimit()) {
            showInterstitialAd();
        }

    }
}
