/*
 * Loads one photo from a URI passed in the launching intent, lets the user pick a cartoon effect
 * from a horizontally snapping carousel, and shows either a blurred locked preview or the
 * processed result. PhotoLoadTask reports the decoded bitmap through onPhotosSelected. Tapping or
 * snapping to a carousel item updates selectedPosition and effectIndex, then refreshEffectPreview
 * chooses between a cached result, processing through CartoonClient, or the locked preview.
 * Processed results are cached as temp files per effect index, and saving copies the cached file
 * on a worker thread before opening the share screen. Closing a rewarded ad suppresses the next
 * interstitial in onResume.
 */
package com.velritia.collage.cartoon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velritia.collage.analytics.Analytics;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.BidIntersAdManager;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.PromoteConfigHelper;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.billing.BillingActivity;
import com.velritia.collage.ui.photoselector.PhotoLoadTask;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collagemaker.R;
import com.velritia.collagemaker.databinding.ActivityCartoonBinding;
import com.velritia.photolab.adapter.ResourceAdapter;
import com.velritia.photolab.api.CartoonClient;
import com.velritia.photolab.widget.GalleryLayoutManager;
import com.velritia.photolab.widget.PageSnapHelper;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CartoonActivity extends AppCompatActivity implements PhotoLoadTask.PhotoSelectorListener, View.OnClickListener {
    public static final String CARTOON_EVENT_KEY = "CartoonEventClicked";

    /**
     * Intent extra keys; IMAGE_URI_KEY is also the key used in the saved instance state.
     */
    public static final String IMAGE_URI_KEY = "Image_Uri_Data";
    public static final String FROM_KEY = "CartoonFrom";

    ActivityCartoonBinding binding;

    String imageUri;
    PhotoLoadTask photoSelector;

    Bitmap originalBitmap;
    /**
     * Must stay in the same order and length as effectIcons, because an adapter position taken
     * modulo effectTypes.length picks both the icon shown and the effect applied.
     */
    private final CartoonClient.CartoonType[] effectTypes = new CartoonClient.CartoonType[]{
            CartoonClient.CartoonType.POTRAIT_EFFECT_PIXAR,
            CartoonClient.CartoonType.POTRAIT_EFFECT_AM,
            CartoonClient.CartoonType.POTRAIT_EFFECT_ANGEL,
            CartoonClient.CartoonType.POTRAIT_EFFECT_UKIYOE,
            CartoonClient.CartoonType.POTRAIT_EFFECT_BOPU,
            CartoonClient.CartoonType.POTRAIT_EFFECT_DEMON,
            CartoonClient.CartoonType.POTRAIT_EFFECT_3D
    };

    private final List<Integer> effectIcons = Arrays.asList(R.mipmap.icon_cartoon_pixar,
            R.mipmap.icon_cartoon_am,
            R.mipmap.icon_cartoon_angel,
            R.mipmap.icon_cartoon_ukiyoe,
            R.mipmap.icon_cartoon_bopu,
            R.mipmap.icon_cartoon_demon,
            R.mipmap.icon_cartoon_3d);

    private final int spanCount = 1;
    private boolean effectApplied = false;
    private String fromTag = "";
    /**
     * Adapter position in the carousel, not an effect index; effectIndex is always derived as
     * selectedPosition % effectTypes.length.
     */
    private int selectedPosition = 0;
    private int effectIndex = 0;

    /**
     * Maps an effect index to the temp file holding its processed result; a missing key means that
     * effect has not been processed for the current photo yet.
     */
    private HashMap<Integer, String> savedPaths = new HashMap<>();
    /**
     * Cleared when a rewarded ad closes so the following onResume skips one interstitial, then set
     * back to true.
     */
    private boolean showInterstitial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_cartoon);
        binding.btnRewardAd.setOnClickListener(this);
        binding.btnUnlock.setOnClickListener(this);
        binding.btnSave.setOnClickListener(this);
        binding.btnBack.setOnClickListener(this::onBackButtonClick);


        // An exception while reading the extras is only printed; the carousel is still set up
        // below.
        try {
            imageUri = getIntent().getStringExtra(IMAGE_URI_KEY);
            if (!TextUtils.isEmpty(imageUri)) {
                loadImageFromUri(Uri.parse(imageUri));
            }
            // getStringExtra returns null when the extra is absent, so fromTag can be null here.
            fromTag = getIntent().getStringExtra(FROM_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupEffectGallery();

    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }


    private void setupEffectGallery() {
        // Item width in pixels, shared by the layout manager, tap-to-scroll distances and the
        // centring offset.
        final int effectItemWidth = DensityUtil.dp2px(100.0f);
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(this, RecyclerView.HORIZONTAL, false);
        layoutManager.setItemWidth(effectItemWidth);
        layoutManager.setSmallerScale(0.2f);
        layoutManager.setOnScaleListener(new GalleryLayoutManager.OnScaleListener() {
            @Override
            public void onScaleChanged(View view, float scale) {
                View selectView = view.findViewById(R.id.view_select);
                if (selectView != null) {
                    float smallScale = 0.2f;
                    // Maps the item scale to the selection marker's alpha, e.g. scale 1.0 gives
                    // (1.0 + 0.2 - 1) / 0.2 = 1, scale 0.9 gives 0.5 and scale 0.8 gives 0.
                    selectView.setAlpha((scale + smallScale - 1.0f) / smallScale);
                }
            }
        });
        binding.recycleView.setLayoutManager(layoutManager);
        // Tapping an icon routes to onEffectScrolled with the tapped adapter position.
        ResourceAdapter effectAdapter = new ResourceAdapter(new ArrayList<>(effectIcons),
                position -> onEffectScrolled(effectItemWidth, position));
        binding.recycleView.setAdapter(effectAdapter);
        PageSnapHelper snapHelper = new PageSnapHelper();
        snapHelper.setOnSnapListener(new PageSnapHelper.OnSnapListener() {
            @Override
            public void onSnapped(View view) {
                // Only a change of position triggers a preview refresh, so settling again on the
                // current item, for example after a tap already updated selectedPosition, does no
                // extra work.
                int position = binding.recycleView.getChildAdapterPosition(view);
                if (selectedPosition != position) {
                    selectedPosition = position;
                    effectIndex = selectedPosition % effectTypes.length;
                    refreshEffectPreview();
                }
            }
        });
        snapHelper.attachToRecyclerView(binding.recycleView);


        // Start near the middle of the looping list, on the first effect, centred on screen
        int mIndex = (effectAdapter.getItemCount() / 2);
        // Rounds down to a multiple of the effect count so the start item shows the first effect,
        // e.g. 1001 items gives mIndex 500, 500 / 7 * 7 = 497 and 497 % 7 = 0; the offset places
        // that item's centre at the screen centre.
        selectedPosition = (mIndex / effectTypes.length) * effectTypes.length;
        layoutManager.scrollToPositionWithOffset(selectedPosition, DensityUtil.getScreenWidth() / 2 - effectItemWidth / 2);
    }

    @Override
    public void onPhotosSelected(ArrayList<Bitmap> cropedBitmaps, int requestCode) {
        hideLoading();
        if (cropedBitmaps != null && cropedBitmaps.size() > 0) {
            originalBitmap = cropedBitmaps.get(0);
            binding.ivMain.setImageBitmap(originalBitmap);
            refreshEffectPreview();
        }
    }

    @Override
    public void onSelectCancelled(int requestCode) {

    }

    @Override
    public void onProcessFailed(int requestCode) {
        hideLoading();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the bound buttons.
        if (v == binding.btnUnlock) {
            openBilling();
            Analytics.logEvent("Cartoon_Unlock");
        } else if (v == binding.btnRewardAd) {
            unlockWithRewardAd();
            Analytics.logEvent("Cartoon_RewardAd");
        } else if (v == binding.btnSave) {
            saveResult();
            Analytics.logEvent("Cartoon_Save");
        }

    }

    /**
     * Shows the ad at once if one is ready; otherwise shows a waiting message and shows the ad
     * only after it finishes loading.
     */
    private void unlockWithRewardAd() {
        if (RewardAdManager.getInstance().canShow()) {
            showRewardVideo();
        } else {
            showLoading(getString(R.string.wait_video_ad));
            RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    DebugLog2.logMessage("onRewardedAdFailedToLoad");
                    hideLoading();
                    Toast.makeText(CartoonActivity.this, "load ad fail!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRewardedAdLoaded() {
                    DebugLog2.logMessage("onRewardedAdLoaded ");
                    showRewardVideo();
                }
            });
        }
    }

    private void showRewardVideo() {
        try {
            Analytics.logEvent("Cartoon_ShowVideoReward");
            RewardAdManager.getInstance().showRewardAd(CartoonActivity.this, "Cartoon", new RewardAdManager.RewardedAdActionListener() {
                @Override
                public void onRewardedAdClosed() {
                    DebugLog2.logMessage("onRewardedAdClosed");
                    // Resuming after the ad would otherwise show an interstitial right away;
                    // onResume reads and resets this flag.
                    showInterstitial = false;
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    DebugLog2.logMessage("onRewardedAdFailedToShow = ");
                    hideLoading();
                    Toast.makeText(CartoonActivity.this, "show ad fail!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRewardedAdOpened() {
                    DebugLog2.logMessage("onRewardedAdOpened");
                    hideLoading();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    DebugLog2.logMessage("onUserEarnedReward");
                    // The reward reveals the result controls, then processes or shows the
                    // currently selected effect.
                    showResultView();
                    applyCartoonEffect();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Scrolls by the difference in items, e.g. from position 497 to 499 with 300 px items scrolls
     * 600 px; state is updated immediately, so the later snap callback sees no change.
     */
    private void onEffectScrolled(int itemWidth, int position) {
        if (selectedPosition != position) {
            binding.recycleView.smoothScrollBy((position - selectedPosition) * itemWidth, 0);
        }
        selectedPosition = position;
        effectIndex = selectedPosition % effectTypes.length;
        refreshEffectPreview();

    }

    /**
     * Chooses, in order: a cached result for the current effect, fresh processing for premium
     * users, or the blurred locked preview.
     */
    private void refreshEffectPreview() {
        String path = savedPaths.get(effectIndex);
        if (binding != null && !TextUtils.isEmpty(path)) {
            binding.ivMain.setImageBitmap(BitmapUtils.decodeBitmapFromFile(new File(path)));
            showResultView();
        } else {
            // Without a cached result, only premium users trigger processing here; others must
            // unlock first.
            if (PreferenceHelper.isPremiumVip(this)) {
                applyCartoonEffect();
            } else {
                showOriginalPreview();
            }
        }

    }

    private void showOriginalPreview() {
        if (originalBitmap == null) {
            return;
        }
        // The preview is a quarter-size, heavily blurred copy of the photo, with no disk caching.
        Glide.with(this)
                .load(originalBitmap)
                .apply(RequestOptions.sizeMultiplierOf(0.25f))
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(35))
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(binding.ivMain);

        binding.lyLock.setVisibility(View.VISIBLE);
        binding.btnUnlock.setVisibility(View.VISIBLE);
        binding.btnSave.setVisibility(View.GONE);
        // The reward-ad button is only made visible when the promote config enables it; otherwise
        // its visibility is left untouched.
        if (PromoteConfigHelper.getInstance().cartoonSubscribed) {
            binding.btnRewardAd.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Does nothing until the photo has loaded; a cached result for the current effect is shown
     * without the loading overlay or a network call.
     */
    private void applyCartoonEffect() {
        if (originalBitmap == null) {
            return;
        }

        String path = savedPaths.get(effectIndex);
        if (binding != null && !TextUtils.isEmpty(path)) {
            binding.ivMain.setImageBitmap(BitmapUtils.decodeBitmapFromFile(new File(path)));
            return;
        }
        showLoading("");
        Analytics.logEvent("FaceCartoonPic");
        // Captured because the user may scroll on before the callback returns; the result is
        // cached under the requested index but shown only if that effect is still selected.
        final int index = effectIndex;
        CartoonClient.CartoonType type = effectTypes[index];
        CartoonClient.processBitmapAsync(originalBitmap, type, new CartoonClient.CartoonCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (bitmap != null) {
                    // UI updates and the cache write are posted to the main thread, so savedPaths
                    // is only modified there.
                    runOnUiThread(() -> {
                        effectApplied = true;
                        if (index == effectIndex) {
                            binding.ivMain.setImageBitmap(bitmap);
                        }
                        // Caching the file path lets reselection and saving reuse the result
                        // without processing again.
                        File file = PhotoFileUtils.saveTempBitmap(bitmap);
                        savedPaths.put(index, file.getAbsolutePath());
                        hideLoading();
                    });
                } else {
                    // A null result caches nothing, so selecting the effect again retries
                    // processing.
                    runOnUiThread(CartoonActivity.this::hideLoading);
                }
            }

            @Override
            public void onError() {
                DebugLog2.logMessage("error process");
                runOnUiThread(CartoonActivity.this::showError);
            }
        });
    }

    private void showError() {
        Toast.makeText(CartoonActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
        hideLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium users get processing on every resume; for an already cached effect this only
        // redisplays the stored file.
        boolean isVip = PreferenceHelper.isPremiumVip(this);
        if (isVip) {
            showResultView();
            applyCartoonEffect();
        }
        // Skip the interstitial once right after a rewarded ad was closed
        if (showInterstitial) {
            BidIntersAdManager.getInstance().showInterstitialAd(this, "Cartoon");
        } else {
            showInterstitial = true;
        }
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URI is saved; the bitmap and cached results are rebuilt or lost after
        // recreation.
        outState.putString(IMAGE_URI_KEY, imageUri);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imageUri = savedInstanceState.getString(IMAGE_URI_KEY);
        // Reloads only when no bitmap is present, so a restore in an instance that already holds
        // the photo does not decode it again.
        if (originalBitmap == null && !TextUtils.isEmpty(imageUri)) {
            loadImageFromUri(Uri.parse(imageUri));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Launches this screen with the photo URI and a source tag stored as intent extras.
     */
    public static void start2(@NonNull Activity context, String imageUri, String from) {
        Intent intent = new Intent(context, CartoonActivity.class);
        intent.putExtra(IMAGE_URI_KEY, imageUri);
        intent.putExtra(FROM_KEY, from);
        context.startActivity(intent);
    }

    private void saveResult() {
        // Saving is only possible for an effect that already has a cached result; otherwise the
        // click does nothing.
        String path = savedPaths.get(effectIndex);
        if (!TextUtils.isEmpty(path)) {
            showLoading("");
            // File copying runs off the main thread; the loading overlay stays until
            // onShareFileReady hides it.
            new Thread(() -> exportImage(path)).start();
        }
    }


    /**
     * Copies the cached file to storage and registers it with the media store, then waits one
     * second before handing back to the main thread.
     */
    private void exportImage(String originPath) {
        File file = PhotoFileUtils.copyFileToStorage(originPath);
        if(file != null) {
            PhotoFileUtils.refreshMediaStore(file.getAbsolutePath(),this);
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A null file still reaches onShareFileReady so the loading overlay is hidden.
        runOnUiThread(() -> onShareFileReady(file));
    }

    private void onShareFileReady(File path) {
        // Sharing is skipped when the copy failed, but the overlay is hidden either way.
        if (path != null) {
            PhotoShareActivity.start(this, Uri.fromFile(path));
        }
        hideLoading();
    }


    public void showLoading(String text) {
        // An empty text hides the label so only the progress container shows.
        if (TextUtils.isEmpty(text)) {
            binding.tvLoading.setVisibility(View.GONE);
        } else {
            binding.tvLoading.setText(text);
            binding.tvLoading.setVisibility(View.VISIBLE);
        }
        binding.loadingContainer.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        binding.tvLoading.setVisibility(View.GONE);
        binding.loadingContainer.setVisibility(View.GONE);
    }

    private void openBilling() {
        BillingActivity.start4(this, "CT_UTM");
    }


    private void showResultView() {
        binding.lyLock.setVisibility(View.GONE);
        binding.btnUnlock.setVisibility(View.GONE);
        binding.btnSave.setVisibility(View.VISIBLE);
        if (PromoteConfigHelper.getInstance().cartoonSubscribed) {
            // Premium users lose the button entirely; others get INVISIBLE, which keeps its layout
            // space while hiding it.
            binding.btnRewardAd.setVisibility(PreferenceHelper.isPremiumVip(this) ? View.GONE : View.INVISIBLE);
        }
    }

    private void loadImageFromUri(Uri uri) {
        try {
            showLoading("");
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);
            photoSelector = new PhotoLoadTask();
            // Request code 1 and a 1280 size cap are passed to the task; its result arrives
            // through onPhotosSelected or onProcessFailed.
            photoSelector.setRequestCode(1);
            photoSelector.setListener(this);
            photoSelector.setUris(uris);
            photoSelector.setMaxSize(1280);
            photoSelector.execute(new ArrayList[]{uris});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
