/*
 * Runs the home screen: it wires each feature button to a permission check and a launch, shows
 * banner, native and interstitial ads and a rotating promote icon, and keeps the VIP (ad-free)
 * state in step with billing. A tap stores a numeric code in mWaitPermissionMethod. Once
 * permissions are held or granted, onItemClickWithPermissionGranted turns that code into a screen
 * launch, and onResume uses it on return to decide whether to show an interstitial. Billing
 * answers arrive through the BillingHelper listener, move to the main thread, are stored with
 * PreferenceHelper.setVipType and are applied by showAdOrNoAd. The promote rotation is an RxJava
 * interval started from onResume or refreshPromoteIcon and disposed in onStop or when the user
 * becomes VIP.
 */
package com.velritia.collage.ui.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.library.localpush.PushStore;
import com.vellaria.ad.event.AdInitEvent;
import com.vellaria.ad.manager.BidIntersAdManager;
import com.vellaria.ad.manager.VellaRiaAd;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.App;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import app.rxutils.bus.RxBus;
import com.velritia.collage.cartoon.FaceDetectorActivity;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.config.PromoteConfigHelper;
import com.velritia.collage.model.BannerModel;
import com.velritia.collage.pip.activity.PIPCameraActivity;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.promote.PromoteDialog;
import com.velritia.collage.promote.TextureVideoView;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.camera.RealTimeCameraActivity;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.ConfirmDialog;
import com.velritia.collage.ui.common.NewEffectGuideDialog;
import com.velritia.collage.ui.common.ProDialog;
import com.velritia.collage.ui.custom.text.helpr.FontManager;
import com.velritia.collage.ui.photoselector.NewPhotoSelectorActivity;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.poster.activity.PosterMaterialActivity;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PermissionUtils;
import com.velritia.collage.util.PrefsUtils;
import com.velritia.collage.util.ShareUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collagemaker.R;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 首页
 *
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, RequestListener<Drawable>, BillingHelper.BillingListener {

    private final String TAG = "MainActivity";

    /**
     * Request code for storage-only requests; onRequestPermissionsResult answers a denial with the
     * storage rationale.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE = 253;
    /**
     * Request code for storage plus camera, used by the camera, PIP and cartoon entries; a denial
     * shows the camera rationale.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION = 252;

    /**
     * Preference keys that startPoster and startPip set to false each time those screens are
     * launched.
     */
    private static final String KEY_FIRST_USE_POSTER = "KEY_FIRST_USE_POSTER";

    private static final String KEY_FIRST_USE_PIP = "KEY_FIRST_USE_PIP";

    private static final String BANNER_AD_ID = "HomeBannerAD";

    /**
     * Sentinel for no pending entry: onItemClickWithPermissionGranted matches none of its codes,
     * and onResume's >= 0 test skips the interstitial.
     */
    private static final int WAIT_PERMISSION_INIT = -1;

    /**
     * Entry the user last tapped: 0 collage, 1 camera, 2 editor, 3 free collage, 4 poster, 5 PIP,
     * 6 library, 7 art lab, 8 cartoon. It survives the permission dialog so the grant callback
     * knows what to launch, and onResume resets it to -1 after the return interstitial.
     */
    private int mWaitPermissionMethod = WAIT_PERMISSION_INIT;

    /**
     * True while a system permission dialog is open, so onResume can tell that pause apart from a
     * launched screen and show no interstitial for it.
     */
    private boolean mWaitPermissionResult = false;

    /**
     * Armed by the first back press and cleared two seconds later by a Timer; a second press while
     * it is true finishes the activity. It also blocks showInterstitialAd during that window.
     */
    private boolean canExit = false;

    /**
     * Set by checkRateAlert when it has just shown the rate dialog, so onBackPressed consumes that
     * press.
     */
    private boolean mJustCheckRateAlert = false;

    private boolean showInter = false;

    /**
     * Becomes true once onAdInit has run; from then on every onResume requests a new interstitial.
     */
    private boolean adResumeTime = false;

    private ImageView ivLogo;
    private ImageView ivMainLogo;

    //banner 容器
    private FrameLayout bannerViewContainer;
    //包裹bannerContainer
    private CardView card;
    private FrameLayout btnCameraBottom;
    //推广图标
    private ImageView promoteIcon;
    //推广按钮
    private FrameLayout promoteButton;

    /**
     * Plays a bundled raw video on the cartoon entry between onStart and onStop.
     */
    private TextureVideoView videoView;

    private FrameLayout btnPip;
    private FrameLayout btnPip2;
    private FrameLayout btnArtLab;
    private FrameLayout btnCartoon;
    private FrameLayout btnPro;

    /**
     * Native ad view, looked up lazily in loadNativeAd and kept hidden until its first ad shows.
     */
    private NativeViewMulti nativeView;

    /**
     * On API 33 and up the media-image read permission replaces the storage write permission;
     * every feature check and request uses this value.
     */
    private static final String PERMISSION_WRITE_EXTERNAL = DensityUtil.isSdkAtLeast(33) ?
            Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Subscription of the promote rotation. Null or disposed means stopped, which
     * startPromoteTimer checks before starting another interval.
     */
    private Disposable mTimerDisp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Counts home-screen creations; checkRateAlert reads this count and prompts only at counts
        // 2, 5 and 8.
        PreferenceHelper.MainLauncherCounter.increment(this);

        // This can run before the views exist because it only touches the ad manager; it does
        // nothing for VIP users.
        preloadInterstitialAd();

        PosterInfoManager.getInstance();

        PushStore.init(this);

        // initViews must come before initBilling, because billing callbacks end in showAdOrNoAd,
        // which touches views looked up here.
        initViews();

        BackgroundGridsManager.getInstance().loadRemoteConfig();

        FontManager.getInstance().fetchRemoteConfig();

        initBilling();
    }

    /**
     * Returning false from this and onResourceReady lets Glide carry on with its own failure
     * handling and set the drawable as usual.
     */
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches from the shared BillingHelper so its callbacks stop reaching this destroyed
        // activity; initBilling registers again on the next create.
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onPurchaseResult(boolean suc, String skuId, String errMsg) {
        // Analytics logging happens on the calling thread, while the VIP and UI changes go through
        // runOnUiThread so views are touched only on the main thread.
        DebugLog2.logMessage("MainActivity onPurchaseSucceed e = " + errMsg);
        String result = suc ? "Success" : "Failed";

        try {
            Analytics.logEvent("Buy_Event", "result", result);

            // Error text is logged only when present; for example, a success with an empty errMsg
            // logs only result=Success.
            if (!TextUtils.isEmpty(errMsg)) {
                Analytics.logEvent("Buy_Event", "error_kinds", errMsg);
            }

            runOnUiThread(() -> onPurchaseFinished(suc, errMsg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConsumeResult(boolean suc, String skuId, String message) {

    }

    @Override
    public void onQueryResult(boolean suc, ArrayList<String> purchasedSkus,
                              String message) {
        // suc is passed on as "has a purchase" and decides VIP state; purchasedSkus is not read.
        DebugLog2.logMessage("MainActivity onCheckPurchaseFinished suc = " + suc);

        runOnUiThread(() -> onQueryPurchases(suc));
    }

    @Override
    public void onSkuDetailsResult(boolean suc, List<SkuDetails> skuDetails,
                                   String message) {

    }

    @Override
    public void onInitResult(boolean suc, String message) {

    }

    @Override
    public void onBackPressed() {
        // The rate check runs on every back press. At counts 2, 5 or 8 with no earlier prompt, it
        // shows the dialog, marks it shown and sets mJustCheckRateAlert, so this press does
        // nothing else. Because the prompt is now recorded, the next press goes on to the exit
        // logic.
        checkRateAlert();
        if (mJustCheckRateAlert) {
            return;
        }

        // Double-press exit: the first press shows a toast and arms canExit, and a TimerTask
        // disarms it after 2000 ms. Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms
        // only show the toast twice.
        if (!canExit) {
            canExit = true;

            Toast.makeText(this, getText(R.string.press_again_exit_application),
                    Toast.LENGTH_SHORT).show();

            // 两秒内再次按返回才退出
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the main thread.
                    canExit = false;
                }
            }, 2000);
        } else {
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        // Each feature case calls its entry method and then logs Home_Event_Click with the entry
        // name; the Pro case logs nothing.
        switch (v.getId()) {
            case R.id.btn_collage:
                onCollageClick();
                Analytics.logEvent("Home_Event_Click", "click", "Collage");
                break;
            case R.id.btn_library:
                onLibraryClick();
                Analytics.logEvent("Home_Event_Click", "click", "Lib");
                break;
            case R.id.btn_collage_free:
                onFreeCollageClick();
                Analytics.logEvent("Home_Event_Click", "click", "FreeCollage");
                break;
            case R.id.btn_edit:
                onEditClick();
                Analytics.logEvent("Home_Event_Click", "click", "Editor");
                break;
            case R.id.btn_mag:
                onPosterClick();
                Analytics.logEvent("Home_Event_Click", "click", "Mag");
                break;
            case R.id.btn_pip:
            // Both PIP buttons share one path; updateEntryVisibility shows only btn_pip2.
            case R.id.btn_pip2:
                onPipClick();
                Analytics.logEvent("Home_Event_Click", "click", "PIP");
                break;
            case R.id.btn_art:
                onArtLabClick();
                Analytics.logEvent("Home_Event_Click", "click", "ArtLab");
                break;
            case R.id.btn_cartoon:
                onCartoonClick();
                Analytics.logEvent("Home_Event_Click", "click", "Cartoon");
                break;
            case R.id.btn_pro:
                showProDialog();
                break;
            case R.id.btn_setting:
                startSettings();
                Analytics.logEvent("Home_Event_Click", "click", "Setting");
                break;

            case R.id.btn_camera_bottom:
                onCameraClick();
                Analytics.logEvent("Home_Event_Click", "click", "CameraBottom");
                break;
            case R.id.btn_share:
                showShareDialog();
                Analytics.logEvent("Home_Event_Click", "click", "ShareFriend");
                break;
        }
        // Every tap except share asks the ad manager to load an interstitial, which onResume may
        // show once the launched screen closes.
        if (v.getId() != R.id.btn_share) {
            requestInterstitialAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The raw resource is set again on every start because onStop stops the view; errors
            // are caught so playback trouble does not end onStart.
            videoView.setRawData(R.raw.btn_home_cartoon);
            videoView.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with startPromoteTimer in onResume, so no interval ticks while the screen is
        // hidden.
        stopPromoteTimer();
        try {
            videoView.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        ivLogo = findViewById(R.id.iv_logo);
        ivMainLogo = findViewById(R.id.iv_main_logo);

        FrameLayout btnCollage = findViewById(R.id.btn_collage);
        btnCollage.setOnClickListener(this);

        FrameLayout btnEdit = findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        FrameLayout btnFreeCollage = findViewById(R.id.btn_collage_free);
        btnFreeCollage.setOnClickListener(this);

        FrameLayout btnMag = findViewById(R.id.btn_mag);
        btnMag.setOnClickListener(this);

        FrameLayout btnSetting = findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        FrameLayout btnLib = findViewById(R.id.btn_library);
        btnLib.setOnClickListener(this);
        btnLib.setVisibility(View.VISIBLE);

        btnPip = findViewById(R.id.btn_pip);
        btnPip.setOnClickListener(this);

        btnPip2 = findViewById(R.id.btn_pip2);
        btnPip2.setOnClickListener(this);

        btnArtLab = findViewById(R.id.btn_art);
        btnArtLab.setOnClickListener(this);

        btnCartoon = findViewById(R.id.btn_cartoon);
        btnCartoon.setOnClickListener(this);

        videoView = findViewById(R.id.video_view);

        btnPro = findViewById(R.id.btn_pro);
        btnPro.setOnClickListener(this);

        // Hidden for VIP users or when App.isEnabled is false; showAdOrNoAd, called later in this
        // method, sets this button again from the VIP flag alone.
        btnPro.setVisibility(PreferenceHelper.isVip(this) || !App.isEnabled ? View.INVISIBLE : View.VISIBLE);

        btnCameraBottom = findViewById(R.id.btn_camera_bottom);
        btnCameraBottom.setOnClickListener(this);

        View btnShare = findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);

        promoteIcon = findViewById(R.id.iv_promote);
        promoteButton = findViewById(R.id.btn_promote);
        // Promote taps use their own listener rather than onClick, so they request no
        // interstitial.
        promoteButton.setOnClickListener(promoteClickListener);

        // Banner sizing waits for the first layout pass; the native ad fetch starts now, but its
        // views stay hidden until onFirstShowAd.
        initBanner();
        loadNativeAd();

        //加载推广配置
        loadPromoteConfig();
        PromoteConfigHelper.getInstance().fetchRateAlertConfig();

        PromoteConfigHelper.getInstance().refreshRewardAdFlag();
        PromoteConfigHelper.getInstance().refreshCartoonSubscription();

        updateEntryVisibility();

        // Applies the stored VIP flag right away so an ad-free user sees no ad elements before
        // billing answers; onQueryPurchases applies the store's answer later.
        showAdOrNoAd(PreferenceHelper.isVip(this));

        showHomePromote();
    }

    private void initBanner() {
        bannerViewContainer = this.findViewById(R.id.banner_view_container);
        card = this.findViewById(R.id.card_container);
        bannerViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so sizing runs exactly once.
                bannerViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 卡片宽高比 692:360, 另加 70dp
                int w = DensityUtil.getScreenWidth() - DensityUtil.dp2px(20.0f);
                int h = (int) (w / 692.0f * 360.0f + DensityUtil.dp2px(70.0f));
                int hBox = DensityUtil.getScreenHeight() - DensityUtil.dp2px(380.0f);
                // When the card would not fit in the height left after 380 dp, its width becomes
                // the screen less 50 dp. On a 1080×1800 screen: hBox = 660, h = 740 > 660, so w =
                // 930 and h = (int)(483.8 + 210) = 693.
                if (h > hBox) {
                    w = DensityUtil.getScreenWidth() - DensityUtil.dp2px(50.0f);
                    h = (int) (w / 692.0f * 360.0f + DensityUtil.dp2px(70.0f));
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bannerViewContainer.getLayoutParams();
                // The container is never shorter than hBox and grows to the card height when that
                // is larger: 1200 in the first example, 693 in the second.
                params.height = Math.max(h, hBox);
                bannerViewContainer.requestLayout();

                params = (FrameLayout.LayoutParams)card.getLayoutParams();
                params.width = w;
                params.height = h;
                card.requestLayout();
            }
        });
    }

    View.OnClickListener promoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same condition as refreshPromoteIcon: with no store URL, or for a VIP user, the tap
            // does nothing.
            if (!TextUtils.isEmpty(PromoteConfigHelper.getInstance().storeUrl)
                    && !PreferenceHelper.isVip(MainActivity.this)) {
                Analytics.logEvent("Home_Event_Click", "click", "Promote");

                DensityUtil.openUrl(MainActivity.this, PromoteConfigHelper.getInstance().getStoreUrl());
            }
        }
    };

    /**
     * 加载推广配置
     */
    private void loadPromoteConfig() {
        // The callback runs after the promote config is fetched, so the icon is set from fetched
        // values.
        PromoteConfigHelper.getInstance().fetchPromoteConfig(() -> showPromoteIcon());
    }

    /**
     * 展示推广icon
     */
    private void showPromoteIcon() {
        refreshPromoteIcon();
    }

    private void decodeAnalogAsset() {
        try {
            byte[] bytes = AssetUtils.readStreamToBytes(getAssets().open("analog1.dat"));
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length - 1);
            DebugLog2.logMessage("bmp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新推广icon
     */
    private void refreshPromoteIcon() {
        // With no store URL, or for a VIP user, nothing changes and the icon keeps what the layout
        // gave it.
        if (!TextUtils.isEmpty(PromoteConfigHelper.getInstance().storeUrl) && !PreferenceHelper.isVip(this)) {
            // With at least one remote icon, the first one loads over the bundled placeholder and
            // rotation is attempted; startPromoteTimer itself needs two or more icons.
            if (PromoteConfigHelper.getInstance().getIconCount() > 0) {
                Glide.with(promoteIcon).load(PromoteConfigHelper.getInstance().iconUrls.get(0))
                        .apply(RequestOptions.placeholderOf(R.mipmap.ad_collage2_collage_1)).into(promoteIcon);
                startPromoteTimer();
            } else {
                promoteIcon.setImageResource(R.mipmap.ad_collage2_collage_1);
            }
        }
    }

    /**
     * 启动Guide对话框, 已显示过则跳过
     */
    private void showGuideDialog() {
        if (!PreferenceHelper.GuideDialogPrefs.isShown(this)) {
            NewEffectGuideDialog.showGuide(getSupportFragmentManager(), "GuideDialog");
        }
    }

    /**
     * 如果符合推广条件, 展示推广dialog
     */
    private void showPromoteDialog() {
        try {
            int mainLauncherCounter = PreferenceHelper.MainLauncherCounter.getCount(this);
            if (mainLauncherCounter > 1) {
                PromoteDialog.showPromote(getSupportFragmentManager(), this, "collage");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkRateAlert() {
        try {
            int counter = PreferenceHelper.MainLauncherCounter.getCount(this);
            // Only counts 2, 5 and 8 can prompt, and once RateMePrefs records a prompt none of
            // them prompts again.
            if ((counter == 2 || counter == 5 || counter == 8) && !PreferenceHelper.RateMePrefs.isRateMeShown(this)) {
                mJustCheckRateAlert = true;
                Analytics.logEvent("ShowRate", "HomeLaunch", String.valueOf(counter));

                RateDialogFragment.show(getSupportFragmentManager());
                PreferenceHelper.RateMePrefs.setRateMeShown(this);
            } else {
                mJustCheckRateAlert = false;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // On any error the flag stays false, so the back press still reaches the exit logic.
            mJustCheckRateAlert = false;
        }
    }

    private void showHomePromote() {
    }

    /**
     * 尝试启动推广计时，开始滚动翻页
     */
    private void startPromoteTimer() {
        // VIP users never get a rotation.
        if (PreferenceHelper.isVip(this)) {
            return;
        }

        // 少于两个推广图标时不轮播
        if (PromoteConfigHelper.getInstance().getIconCount() < 2) {
            return;
        }

        // Both onResume and refreshPromoteIcon call this method, so a live subscription means an
        // interval is already running and must not be doubled.
        if (null != mTimerDisp && !mTimerDisp.isDisposed()) {
            //已经启动
            return;
        }

        // The interval emits 0, 1, 2… every 3 s on the io scheduler and is observed on the main
        // thread, where Glide loads into the view.
        try {
            //启动定时
            mTimerDisp = Observable.interval(3L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(@NonNull Long aLong) throws Exception {
                            // After tick 101 (about 306 s) the subscription is disposed, but this
                            // tick still loads its icon.
                            if (aLong > 100L) {
                                stopPromoteTimer();
                            }

                            int posterSize = PromoteConfigHelper.getInstance().iconUrls.size();
                            // The icon index is the tick modulo the list size: with 3 icons, ticks
                            // 0, 1, 2, 3 show icons 0, 1, 2, 0.
                            Glide.with(promoteIcon).load(PromoteConfigHelper.getInstance().getIconUrl((int) (aLong % posterSize)))
                                    .into(promoteIcon);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            stopPromoteTimer();
        }
    }

    /**
     * 停止轮播图推广
     */
    private void stopPromoteTimer() {
        // Does nothing when already stopped; nulling mTimerDisp lets startPromoteTimer start a
        // fresh interval later.
        if (null != mTimerDisp && !mTimerDisp.isDisposed()) {
            mTimerDisp.dispose();
            mTimerDisp = null;

            DebugLog2.logMessage("really stopTimer");
        }
    }

    private void onArtLabClick() {
        // Every entry method follows one pattern. It stores its code, then either launches at once
        // when permissions are held or marks a pending dialog and requests them. Art lab needs
        // storage only.
        mWaitPermissionMethod = 7;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE, PERMISSION_WRITE_EXTERNAL);
        }
    }

    private void onCameraClick() {
        // The camera also needs the camera permission, so it uses request code 252, and a denial
        // shows the camera rationale.
        mWaitPermissionMethod = 1;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL, Manifest.permission.CAMERA)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION,
                    PERMISSION_WRITE_EXTERNAL, Manifest.permission.CAMERA);
        }
    }

    private void onCartoonClick() {
        // Cartoon needs camera and storage, like the camera entry.
        mWaitPermissionMethod = 8;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL, Manifest.permission.CAMERA)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION, PERMISSION_WRITE_EXTERNAL, Manifest.permission.CAMERA);
        }
    }


    private void testAnalogDecode() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/";

        File file =  new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        new File(path + "analog_test.jpg");

        new Thread(() -> { decodeAnalogAsset(); }).start();
    }

    private void onCollageClick() {
        // Collage, code 0, needs storage only.
        mWaitPermissionMethod = 0;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE, PERMISSION_WRITE_EXTERNAL);
        }
    }

    private void onEditClick() {
        // Editor, code 2, needs storage only.
        mWaitPermissionMethod = 2;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE, PERMISSION_WRITE_EXTERNAL);
        }
    }

    private void onFreeCollageClick() {
        // Free collage, code 3, needs storage only.
        mWaitPermissionMethod = 3;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE, PERMISSION_WRITE_EXTERNAL);
        }
    }

    private void onLibraryClick() {
        // Library, code 6. The grant path also hides the library's new-content flag.
        mWaitPermissionMethod = 6;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE, PERMISSION_WRITE_EXTERNAL);
        }
    }

    private void onPipClick() {
        // PIP, code 5, needs camera and storage.
        mWaitPermissionMethod = 5;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL, Manifest.permission.CAMERA)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION, PERMISSION_WRITE_EXTERNAL, Manifest.permission.CAMERA);
        }
    }

    private void onPosterClick() {
        // Poster, code 4, needs storage only.
        mWaitPermissionMethod = 4;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL)) {
            onItemClickWithPermissionGranted();

            mWaitPermissionResult = false;
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE, PERMISSION_WRITE_EXTERNAL);
        }
    }

    private void showProDialog() {
        ProDialog.showProDialog(getSupportFragmentManager(), "home_pro_dialog");
    }

    private void updateEntryVisibility() {
        // A fixed entry set, whatever the config: cartoon and the second PIP button are shown,
        // while the first PIP button and art lab stay hidden.
        btnCartoon.setVisibility(View.VISIBLE);
        btnPip.setVisibility(View.GONE);
        btnPip2.setVisibility(View.VISIBLE);
        btnArtLab.setVisibility(View.GONE);
    }

    /**
     * 展示无广告
     */
    private void showAdOrNoAd(boolean noAd) {
        try {

            // When ad-free, the rotation stops and the banner container hides. The container is
            // never made visible here; only onFirstShowAd shows it, after a native ad arrives.
            if (noAd) {
                stopPromoteTimer();
                bannerViewContainer.setVisibility(View.GONE);
            }

            // The two logos swap: ivLogo shows with ads and ivMainLogo without. The Pro and
            // promote buttons appear only with ads.
            btnPro.setVisibility(noAd ? View.GONE : View.VISIBLE);
            promoteButton.setVisibility(!noAd ? View.VISIBLE : View.GONE);
            ivLogo.setVisibility(noAd ? View.INVISIBLE : View.VISIBLE);
            ivMainLogo.setVisibility(!noAd ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeNativeView() {
        if (nativeView != null && nativeView.getParent() != null) {
            ((ViewGroup) nativeView.getParent()).removeView(nativeView);
        }
    }

    private BannerModel createBannerAdModel() {
        BannerModel model = new BannerModel();
        model.setBannerId(-100);
        model.setIcon(BANNER_AD_ID);
        model.setName(BANNER_AD_ID);
        model.setType(-1);
        return model;
    }

    private void onBannerClick(BannerModel model) {
        mWaitPermissionMethod = WAIT_PERMISSION_INIT;

        if (PermissionUtils.hasPermissions(this, PERMISSION_WRITE_EXTERNAL)) {
            mWaitPermissionResult = false;

            MainLibraryActivity.launchWithType(this, model.getType(), model.getRid());
        } else {
            mWaitPermissionResult = true;
            PermissionUtils.requestPermissions(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE, PERMISSION_WRITE_EXTERNAL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ON_COLLAGE:
                // Only the first result is checked, which is the PERMISSION_WRITE_EXTERNAL entry
                // in both requests. An empty array, as a cancelled dialog gives, counts as denied
                // and shows the rationale.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onItemClickWithPermissionGranted();
                } else {
                    PermissionUtils.PermissionDialogs.showRationale(this, DensityUtil.isSdkAtLeast(33) ?
                            Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
                            R.string.permission_write_sdcard);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onItemClickWithPermissionGranted();
                } else {
                    PermissionUtils.PermissionDialogs.showRationale(this, Manifest.permission.CAMERA, R.string.permission_camera);
                }
                break;
        }
    }

    private void onItemClickWithPermissionGranted() {
        // Dispatches on the stored code; -1 or any unlisted value starts nothing.
        if (mWaitPermissionMethod == 1) {
            startCamera();
        } else if (mWaitPermissionMethod == 0) {
            startCollage();
        } else if (mWaitPermissionMethod == 2) {
            startEditor();
        } else if (mWaitPermissionMethod == 3) {
            startFreeCollage();
        } else if (mWaitPermissionMethod == 4) {
            startPoster();
        } else if (mWaitPermissionMethod == 5) {
            startPip();
        } else if (mWaitPermissionMethod == 6) {
            startLibrary();
            findViewById(R.id.lib_new_flag).setVisibility(View.INVISIBLE);
        } else if (mWaitPermissionMethod == 7) {
            startArtLab();
        } else if (mWaitPermissionMethod == 8) {
            startCartoon();
        }

        DebugLog2.logMessage("onItemClickWithPermissionGranted");
    }

    private void requestInterstitialAd() {
        // Loading is gated by the global ad flag and interstitialShowEnabled, while showing uses
        // homeInterstitialShowEnabled, so each flag can be switched off on its own.
        if (!AdConfigHelper.getInstance().isAdEnabled() || !AdConfigHelper.getInstance().interstitialShowEnabled) {
            return;
        }

        BidIntersAdManager.getInstance().requestInterstitialAd();
    }

    private void showShareDialog() {
        // Confirm shares the share text followed by the app's store listing address; both choices
        // log an analytics event.
        ConfirmDialog.showMessage(getSupportFragmentManager(),
                getResources().getString(R.string.share_value),
                getResources().getString(R.string.share_title), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Analytics.logEvent("Share_Friend_Alert_Event", "key", "Share");
                        ShareUtils.shareText(MainActivity.this,
                                String.format("%s https://play.google.com/store/apps/details?id=com.velritia.collagemaker",
                                        MainActivity.this.getResources().getString(R.string.share_text)));
                    }

                    @Override
                    public void onCancel() {
                        Analytics.logEvent("Share_Friend_Alert_Event", "key", "Close");
                    }
                });
    }

    private void startEditor() {
        NewSinglePhotoSelectorActivity.startSelector(this);
    }

    private void showInterstitialAd() {
        // An ad shows only when ads are enabled, home interstitials are enabled and the manager
        // reports it can show.
        if (!AdConfigHelper.getInstance().isAdEnabled() || !AdConfigHelper.getInstance().homeInterstitialShowEnabled) {
            return;
        }

        if (!BidIntersAdManager.getInstance().canShow()) {
            return;
        }

        try {
            // No ad appears during the two-second exit window, so one cannot pop up between the
            // two back presses.
            if (canExit) {
                return;
            }

            BidIntersAdManager.getInstance().showInterstitialAd(this, "main");

            Analytics.logEvent("AD_INTERSTITIAL_SHOW_EVENT", "where", "Main");
        } catch (Exception e) {
            e.printStackTrace();

            // Show failures are recorded to Crashlytics rather than thrown out of onResume.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void startArtLab() {
        NewSinglePhotoSelectorActivity.startForArtLab(this);
    }

    private void startCamera() {
        startActivity(new Intent(this, RealTimeCameraActivity.class));
    }

    private void startCartoon() {
        FaceDetectorActivity.launchMode4(this);
    }

    private void startCollage() {
        NewPhotoSelectorActivity.startSelector(this);
    }

    private void startFreeCollage() {
        NewPhotoSelectorActivity.startForFreeCollage(this);
    }

    private void startLibrary() {
        MainLibraryActivity.launch(this);
    }

    private void startPip() {
        // Clears the first-use flag before each launch.
        PrefsUtils.putDefaultBoolean(KEY_FIRST_USE_PIP, false);

        PIPCameraActivity.launch(this);
    }

    private void startPoster() {
        PrefsUtils.putDefaultBoolean(KEY_FIRST_USE_POSTER, false);

        PosterMaterialActivity.start(this);
    }

    private void startSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the rotation stopped in onStop; it does nothing with fewer than two icons or
        // for a VIP user.
        startPromoteTimer();

        DebugLog2.logMessage("onResume");

        // Set only after a late ad SDK init; each later resume then asks for a fresh interstitial.
        if (adResumeTime) {
            requestInterstitialAd();
        }

        // Trace: tapping Collage with permission held stores code 0 and launches, and the return
        // here shows an interstitial and resets the code to -1. After a permission dialog, this
        // resume sees mWaitPermissionResult, skips the ad and clears the flag. The code stays set,
        // so the resume after the launched screen shows the ad.
        if (mWaitPermissionMethod >= 0 && !mWaitPermissionResult) {
            showInterstitialAd();

            mWaitPermissionMethod = WAIT_PERMISSION_INIT;
        }

        if (mWaitPermissionResult) {
            mWaitPermissionResult = false;
        }
    }

    private void loadNativeAd() {
        // The view is looked up once and reused, since onQueryPurchases can call this method
        // again.
        if (null == nativeView) {
            nativeView = findViewById(R.id.native_view);
        }

        // With ads disabled by config, nothing is fetched and the native view stays as laid out.
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            nativeView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    DebugLog2.logMessage("nativeView onClickedAd");
                    Analytics.logEvent("ad_native_home_wall_clicked");
                }

                @Override
                public void onFirstShowAd() {
                    // A VIP user keeps the ad hidden even when a fetch completes. Otherwise the
                    // first shown ad reveals the view and the banner container and switches to
                    // ivLogo.
                    if (PreferenceHelper.isVip(MainActivity.this)) {
                        return;
                    }

                    DebugLog2.logMessage("nativeView onFirstShowAd");
                    Analytics.logEvent("ad_native_home_wall_show");

                    nativeView.setVisibility(View.VISIBLE);
                    bannerViewContainer.setVisibility(View.VISIBLE);
                    ivMainLogo.setVisibility(View.INVISIBLE);
                    ivLogo.setVisibility(View.VISIBLE);
                }
            });

            nativeView.fetchAd();
        }
    }

    private void preloadInterstitialAd() {
        // VIP users get no preload.
        if (PreferenceHelper.isVip(this)) {
            return;
        }

        // 预加载广告
        if (VellaRiaAd.isHasInit()) {
            DebugLog2.logMessage("MainActivity request interstitialAd after ads init.");

            BidIntersAdManager.getInstance().requestInterstitialAd();
        } else {
            RxBus.getInstance().toObservable(AdInitEvent.class).subscribe(event -> onAdInit(event));
        }
    }

    /**
     * 初始化内购
     */
    private void initBilling() {
        // On the first creation this configures one non-consumable and two subscription products,
        // registers this activity and initializes. When the helper is already ready, it
        // re-registers and calls queryPurchases, whose answer arrives in onQueryResult.
        if (!BillingHelper.getInstance().isReady()) {
            BillingHelper.getInstance().setNonConsumableSkus("remove_ad")
                    .addSubscriptionSku("subs_monthly")
                    .addSubscriptionSku("subs_yearly")
                    .addListener(this)
                    .initialize(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        } else {
            BillingHelper.getInstance().removeListener(this);
            BillingHelper.getInstance().addListener(this).queryPurchases();
        }
    }

    private void onAdInit(AdInitEvent event) throws Exception {
        if (PreferenceHelper.isVip(this)) {
            return;
        }

        DebugLog2.logMessage("MainActivity request interstitialAd after ads init event.");

        BidIntersAdManager.getInstance().requestInterstitialAd();

        // After a late init, onResume requests an interstitial on every resume.
        adResumeTime = true;
    }

    private void onQueryPurchases(boolean hasPurchase) {
        // When the store reports no purchase but the stored flag still says VIP, the native ad is
        // fetched again. The flag is updated right after, so onFirstShowAd then sees a non-VIP
        // user.
        if (!hasPurchase && PreferenceHelper.isVip(this)) {
            loadNativeAd();
        }

        // The store's answer overrides the stored flag on each query: type 1 with a purchase, 0
        // without.
        PreferenceHelper.setVipType(this, hasPurchase ? 1 : 0);

        // 是否屏蔽广告
        VellaRiaAd.setBlockAds(hasPurchase);
        showAdOrNoAd(hasPurchase);
    }

    private void onPurchaseFinished(boolean purchaseSuc, String errMsg) {
        // A failed purchase only shows errMsg in a long toast and leaves the VIP state unchanged.
        if (purchaseSuc) {
            PreferenceHelper.setVipType(this, 1);

            VellaRiaAd.setBlockAds(true);

            showAdOrNoAd(true);
        } else {
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }
}
