/*
 * Shows the exported image after a save and offers sharing, navigation, a rating link and ads.
 * onViewCreated decodes the image from the URI's file path into two image views, wires the clicks,
 * sizes the ad card and starts loading the native ad. It then increments the save counter before
 * showRateTip reads it, and calls showInterstitialAd after showRateTip, because the rateTipShown
 * flag keeps the two from appearing together. The share panel (shareContainer plus the dim
 * blackBackground) is opened by the share and background buttons. It is hidden by the dim area, by
 * back, or when the native ad first shows. onStop requests the next interstitial.
 */
package com.velritia.collage.ui.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellaria.ad.manager.InterstitialAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.analytics.Analytics;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ShareUtils;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collage.ui.main.BriveZoTipDialogFragment;
import com.velritia.collage.ui.main.MainActivity;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collagemaker.R;

/**
 * 分享fragment界面
 */
public class ShareFragment extends BaseFragment implements View.OnClickListener {

    private final static int REQUEST_CODE = 1;
    private final static String ARG_IMAGE_URI = "image_uri";

    private NativeViewMulti nativeAdView;
    private FrameLayout adContainer;
    private FrameLayout shareContainer;
    private FrameLayout blackBackground;
    /**
     * Set by showRateTip and read by showInterstitialAd, so a rating prompt and an interstitial
     * never show together.
     */
    private boolean rateTipShown = false;

    private Uri imageUri;
    private CardView adCardView;
    private ImageView fluImage;


    public static ShareFragment newInstance(Uri uri) {
        ShareFragment fragment = new ShareFragment();
        // The URI is also put into the arguments so that onCreate can restore it after the
        // fragment is recreated.
        fragment.imageUri = uri;
        Bundle args = new Bundle();
        args.putParcelable(ARG_IMAGE_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Overwrites the field from the arguments, which the framework keeps when it recreates
            // the fragment.
            imageUri = getArguments().getParcelable(ARG_IMAGE_URI);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_fragment, container, false);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_share_facebook).setOnClickListener(this);
        view.findViewById(R.id.btn_share_instagram).setOnClickListener(this);
        view.findViewById(R.id.btn_share_more).setOnClickListener(this);
        view.findViewById(R.id.layout_pre).setOnClickListener(this);
        view.findViewById(R.id.layout_home).setOnClickListener(this);
        view.findViewById(R.id.img_rate_us).setOnClickListener(this);
        view.findViewById(R.id.btn_bg).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);

        ImageView resultImgView = view.findViewById(R.id.img_result);
        // Decodes directly from the URI's path, so the URI must point to a local file.
        Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath());
        resultImgView.setImageBitmap(bitmap);
        ((ImageView) view.findViewById(R.id.iv_big_image)).setImageBitmap(bitmap);

        fluImage = view.findViewById(R.id.iv_flu);

        shareContainer = view.findViewById(R.id.ly_share_container);
        blackBackground = view.findViewById(R.id.ly_black_bg);
        blackBackground.setOnClickListener(this);

        adContainer = view.findViewById(R.id.ad_container);
        adCardView = view.findViewById(R.id.card_ad_container);
        // Runs after adCardView is looked up, because the method resizes it.
        adjustAdHeight();
        View nextBtn = view.findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this);

        nativeAdView = view.findViewById(R.id.save_native_view);
        loadNativeAd();
        // The increment must come before showRateTip so that the count it reads includes this
        // save.
        PreferenceHelper.SavePhotoCounter.increment(getActivity());
        showRateTip();
        Analytics.logEvent("PhotoSave");


        //布局完成后再启动animation-list动画,保证animation执行的状态
        fluImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the animation starts only once, after the first
                // layout pass.
                fluImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                startFluAnimation();
            }
        });
        // Must follow showRateTip, which may set rateTipShown and so suppress the interstitial.
        showInterstitialAd();
    }

    private void startFluAnimation() {
        fluImage.setImageResource(R.drawable.ani_flu);
        // The cast relies on ani_flu inflating to an AnimationDrawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) fluImage.getDrawable();
        animationDrawable.start();
    }

    private void loadNativeAd() {
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            // Custom ad ids are applied only when both values are non-empty. Otherwise the view
            // keeps its own ids.
            if (!TextUtils.isEmpty(AdConfigHelper.getInstance().nativeSecondaryId)
                    && !TextUtils.isEmpty(AdConfigHelper.getInstance().saveWallAdId)) {
                nativeAdView.setAdId("savewall", AdConfigHelper.getInstance().saveWallAdId,
                        AdConfigHelper.getInstance().nativeSecondaryId);
            }
            // A value of -1 or lower means no custom button color.
            if (AdConfigHelper.getInstance().nativeButtonColor > -1) {
                nativeAdView.setNativeButtonColor(AdConfigHelper.getInstance().nativeButtonColor);
            }
            nativeAdView.fetchAd();
            nativeAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("ad_native_save_wall_clicked");
                }

                @Override
                public void onFirstShowAd() {
                    DebugLog2.logMessage("saveNative onFirstShowAd");
                    Analytics.logEvent("ad_native_save_wall_show");
                    // showNativeAd runs before hideShareLayout so that the ad container's
                    // visibility is already settled when hideShareLayout picks which view to fade.
                    showNativeAd();
                    hideShareLayout();
                }
            });
        }
    }

    // 调整广告布局的大小
    private void adjustAdHeight() {
        // Example on a 1080x1920 screen where 20dp is 60px, 128dp is 384px and 320dp is 960px:
        // imageHeightTmp = 1020/1.91 → 534, minHeight = 918, maxHeight = 960. The card then only
        // gets a minimum height.
        int imageHeightTmp = (int) ((DensityUtil.getScreenWidth() - DensityUtil.dp2px(20.0f)) / 1.91f);
        int mainImageHeight = imageHeightTmp + DensityUtil.dp2px(128.0f);
        int screenHeight = DensityUtil.getScreenHeight();
        int maxHeight = screenHeight - DensityUtil.dp2px(320.0f);
        int minHeight = mainImageHeight;
        adCardView.setMinimumHeight(minHeight);
        // On a 1080x1600 screen maxHeight = 640 < 918 and imageHeDifference = (int)(1.91*256) =
        // 488, so the card becomes 488 by 640. On a 1080x1400 screen it is (int)(1.91*56) = 106,
        // which is below 300, so the card is hidden.
        if (maxHeight < minHeight) {
            int imageHeDifference = (int) (1.91 * (maxHeight - DensityUtil.dp2px(128.0f)));
            if (imageHeDifference < 300) {
                adCardView.setVisibility(View.GONE);
                return;
            }
            ViewGroup.MarginLayoutParams rp = (ViewGroup.MarginLayoutParams) adCardView
                    .getLayoutParams();
            rp.width = imageHeDifference;
            rp.height = maxHeight;
            adCardView.requestLayout();
        }
    }

    /**
     * The container is shown and animated only when the ad view reports a loaded ad. Otherwise it
     * is removed from the layout.
     */
    private void showNativeAd() {
        if (nativeAdView.hasLoaded()) {
            adContainer.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim
                    .trans_down_out);
            adContainer.startAnimation(animation);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    private void showInterstitialAd() {
        try {
            // Exceptions are swallowed so that an ad failure cannot break the share screen.
            if (!rateTipShown && AdConfigHelper.getInstance().isAdEnabled() && AdConfigHelper.getInstance().interstitialShowEnabled) {
                InterstitialAdManager.getInstance().showInterstitialAdWithoutLimiter();
                Analytics.logEvent("AD_INTERSTITIAL_SHOW_EVENT", "where", "SharePage");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showShareLayout() {
        shareContainer.setVisibility(View.VISIBLE);
        blackBackground.setVisibility(View.VISIBLE);

    }

    private void hideShareLayout() {
        // With no ad showing, only the dim background fades out. With an ad visible, the share
        // container fades out instead.
        if (adContainer.getVisibility() != View.VISIBLE) {
            ViewAnimUtils.fadeVisibility(blackBackground, View.INVISIBLE);
        } else {
            ViewAnimUtils.fadeVisibility(shareContainer, View.INVISIBLE);
        }
    }

    // ---------------------------------------广告分割线end------------------------------------------------


    @Override
    public boolean onBackPressed() {
        // Returns false only when a panel was hidden here (the back is used up). A true return
        // lets the screen close.
        boolean consumed = false;
        // Each branch tests the exact view that hideShareLayout will fade in that ad state, so
        // back is used up only when something visible will actually be hidden.
        if (adContainer.getVisibility() != View.VISIBLE && blackBackground.getVisibility() == View
                .VISIBLE) {
            consumed = true;
            hideShareLayout();
        } else if (adContainer.getVisibility() == View.VISIBLE && shareContainer.getVisibility() ==
                View.VISIBLE) {
            consumed = true;
            hideShareLayout();
        }
        return !consumed;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog2.logMessage("interstitail onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog2.logMessage("interstitail onstop");
        // Loads an interstitial in advance whenever the screen stops, under the same two flags
        // that gate showing one.
        if (AdConfigHelper.getInstance().isAdEnabled() && AdConfigHelper.getInstance().interstitialShowEnabled) {
            InterstitialAdManager.getInstance().requestInterstitialAd();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAds();
    }

    private void releaseAds() {

    }

    private void showRateTip() {
        // The tip appears on early saves (count 2 or less, prompt never shown), or on saves 5, 10,
        // 20, 25 and 45 while the other rating preferences are both unset. Counts 25 and 45 are
        // the only values between 21 and 49 whose remainder mod 20 is 5.
        int saveCnt = PreferenceHelper.SavePhotoCounter.getCount(getActivity());
        boolean isEarlySave = saveCnt <= 2 && !PreferenceHelper.RateMePrefs.isRateMeShown(getContext());
        if (isEarlySave || (!PreferenceHelper.RateMePrefs.isBriveZoDone(getContext()) && !PreferenceHelper.RateMePrefs
                .isBriveZoFeedback(getContext())
                && (saveCnt == 5 || saveCnt == 10 || saveCnt == 20 || (saveCnt < 50 && saveCnt >
                20 && saveCnt % 20 == 5)))) {
            rateTipShown = true;
            Analytics.logEvent("ShowRate", "SaveTimes", String.valueOf(saveCnt));
            // Delayed by 300 ms. The prompt is marked shown only when the runnable actually runs.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BriveZoTipDialogFragment.showRateTip(getFragmentManager());
                    PreferenceHelper.RateMePrefs.setRateMeShown(getContext());
                }
            }, 300);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                // 继续做图
                NewSinglePhotoSelectorActivity.startSelector(getActivity());
                break;
            case R.id.layout_home:
                // 跳转主页
                try {
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP brings back an existing main activity in the task
                    // and finishes the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.layout_pre:

                try {
                    // Goes through the activity's back handling, so onBackPressed here may first
                    // close an open share panel.
                    if (getActivity() != null) getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_share_facebook:
                // 分享到FB
                prepareShare();
                // Both share callbacks ignore their success and cancel flags and call finishShare.
                ShareUtils.shareToFacebook(getActivity(), imageUri, null, (first, second) ->
                        onFacebookResult(first, second));
                break;
            case R.id.btn_share_instagram:
                // 分享到Ins
                prepareShare();
                ShareUtils.shareToInstagram(getActivity(), imageUri, null, (first, second) ->
                        onInstagramResult(first, second));
                break;
            case R.id.btn_share_more:

                prepareShare();
                ShareUtils.shareMore(getContext(), imageUri);
                break;
            case R.id.img_rate_us:
                DensityUtil.openMarketUrl(getContext(), "market://details?id=com.velritia.collagemaker");
                break;
            case R.id.ly_black_bg:
                hideShareLayout();
                break;

            // Both the share button and the background button open the same share panel.
            case R.id.btn_share:
            case R.id.btn_bg:
                showShareLayout();
                break;
        }
    }

    private void prepareShare() {

    }

    private void onFacebookResult(boolean isSuccess, boolean cancled) {
        finishShare();
    }

    private void onInstagramResult(boolean isSuccess, boolean cancled) {
        finishShare();
    }


    private void finishShare() {

    }

}
