/*
 * Splash screen that animates a progress bar from 0 to 100 while an interstitial ad loads, and
 * moves on once the bar is full. The animation runs for minDelay when the user is VIP or
 * SplashAdManager can show without limit, and otherwise for the configured ad timeout. An ad load
 * or failure restarts the animation from the current progress with a 150 ms run, so either ad
 * result ends the wait quickly. proceed acts only once: it reports the load time and opens the
 * editor for an image shared to the app, or MainActivity otherwise. The splash then finishes after
 * an attempt to show the interstitial.
 */
package com.velritia.collage.ui.main;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.SeekBar;

import com.vellaria.ad.manager.InterstitialAdCallback;
import com.vellaria.ad.manager.SplashAdManager;
import com.vellaria.ad.util.DebugLog;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.tusdk.adjust.MultiEditFragment;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

import com.velritia.collage.analytics.Analytics;

public class SplashActivity extends BaseActivity implements InterstitialAdCallback {

    private ValueAnimator progressAnimator;

    private SeekBar progressBar;
    private boolean splashStarted = false;

    /**
     * Upper end of both the bar and the animation. Reaching it triggers proceed.
     */
    private final int maxProgress = 100;

    /**
     * Wait in ms for a non-VIP user. onCreate replaces it with the configured splash time.
     */
    private long adTimeout = 15000;
    private long minDelay = 2000;

    /**
     * Called from onDestroy. Detaches the ad callback and stops the animator, so neither calls
     * back into the finished activity.
     */
    private void releaseResources(){
        SplashAdManager.getInstance().removeInterstitialCallback(this);
        if (progressAnimator!=null){
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
        }
    }

    private void openMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_hold);
        // The splash finishes 100 ms after MainActivity is started. Just before finishing, it
        // tries to show the interstitial unless the user is VIP.
        new Handler().postDelayed(() -> {
            showAdAndFinish();
        }, 100);
    }

    private void showAdAndFinish(){
        if (!PreferenceHelper.isVip(this)){
            SplashAdManager.getInstance().showIntersAdNoLimit(this, "splash");
        }
        finish();
    }

    private void showSharedImageAdAndFinish(){
        // Unlike showAdAndFinish, this path does not check VIP status before asking for the ad.
        SplashAdManager.getInstance().showIntersAdNoLimit(this, "splash");
        finish();
    }

    private void updateProgress(ValueAnimator animator){
        // Runs on every animator frame. Values below 0 are skipped.
        int animatedValue = (int) animator.getAnimatedValue();
        if (animatedValue < 0){
            return;
        }
        final int progress = animatedValue;
            progressBar.setProgress(progress);

            // Reaching maxProgress detaches the listeners before proceed, so later frames of this
            // animator cannot call it again.
            if (progress >= maxProgress){
                animator.removeAllUpdateListeners();
                proceed();
            }
    }

    /**
     * Set again in onCreate just before the animation starts. reportLoadTime measures from that
     * point.
     */
    private long startTime = System.currentTimeMillis();
    private boolean adLoaded = false;
    // Reports the ad load time once; startTime is set to -1 afterwards
    private void reportLoadTime(){
        try {
            if (startTime<0){
                return;
            }
    
            // VIP users are not reported.
            if (PreferenceHelper.isVip(this)) return;
    
            // startTime is reused to hold the elapsed ms. For example, 7200 ms falls in the 5_10
            // bucket, prefixed suc_ or failed_ according to adLoaded.
            long time = System.currentTimeMillis() - startTime;
            startTime = time;
            if (startTime >=15000){
                Analytics.logEvent("SplashInters", "load_time_new", (adLoaded?"suc_":"failed_")+"15_up");
            }else if (startTime >=10000){
                Analytics.logEvent("SplashInters", "load_time_new", (adLoaded?"suc_":"failed_")+"10_15");
            }else if (startTime >=5000){
                Analytics.logEvent("SplashInters", "load_time_new", (adLoaded?"suc_":"failed_")+"5_10");
            }else if (startTime >=0){
                Analytics.logEvent("SplashInters", "load_time_new", (adLoaded?"suc_":"failed_")+"0_5");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startTime = -1;
    }
    private void proceed(){
        // proceed can be reached from updateProgress and from startProgressAnimation. The flag
        // makes only the first call take effect.
        if (splashStarted){
            return;
        }
        splashStarted = true;

        reportLoadTime();
        Intent intent = getIntent();
        if (null != intent){
            Bundle extras = intent.getExtras();

            // A shared image arrives as ACTION_SEND with EXTRA_STREAM. If its Uri is present, the
            // editor opens and the splash finishes 50 ms later. If the Uri is missing or an error
            // occurs, control falls through to the main screen.
            if (Intent.ACTION_SEND.equals(intent.getAction())&& extras != null && extras.containsKey(Intent.EXTRA_STREAM )) {
                try {
                    Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    if (uri != null){
                        MultiEditFragment.startEditorWithFunction(this, uri.toString(), 0, 0, 0);
                        new Handler().postDelayed(() -> {
                            showSharedImageAdAndFinish();
                        }, 50);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        openMainActivity();
    }


    private void startProgressAnimation(int initProgressValue, long duration){

        // Detaching the old animator's listeners first means it can no longer move the bar or call
        // proceed once a new run starts.
        if (progressAnimator != null) {
            progressAnimator.removeAllUpdateListeners();
        }
        int toProgress = maxProgress;
        int fromProgress = initProgressValue;
        // A start value above 100 skips the animation and proceeds at once. A start of exactly 100
        // still runs for the given duration before proceeding.
        if (fromProgress > toProgress){
            proceed();
            return;
        }

        progressAnimator = ValueAnimator.ofInt(fromProgress, toProgress);
        progressAnimator.setDuration(duration);

        progressAnimator.addUpdateListener(animator -> {
            updateProgress(animator);
        });

        progressAnimator.start();

    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setMax(maxProgress);


        try {
            DensityUtil.initDensity(this);
            boolean isPro = PreferenceHelper.isVip(this);

            // Only non-VIP users register the ad callback and request an ad. For VIP users,
            // adTimeout keeps its default value.
            if (!isPro){
                SplashAdManager.getInstance().addInterstitialCallback(this);
                SplashAdManager.getInstance().requestInterstitialAd();

                adTimeout = AdConfigHelper.getInstance().splashTime;
            }

            // Load timing starts here, after the ad request has been sent.
            startTime = System.currentTimeMillis();
            if (isPro || SplashAdManager.getInstance().canShowNoLimit()){
                startProgressAnimation(0, minDelay);
            }else{
                startProgressAnimation(0, adTimeout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the splash screen
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onInterstitialAdFailed() {
        // Debug log only. The real work is restarting the animation below.
        DebugLog.logD("zzz", "SplashInters onInterstitialAdFailed");
        adLoaded = false;
        // 50 is used only if the bar is missing. The 150 ms run then fills the rest, for example
        // from 37 to 100 over 150 ms.
        int progress = 50;
        if (progressBar!=null){
            progress = progressBar.getProgress();
        }
        startProgressAnimation(progress, 150);
        reportLoadTime();
        Analytics.logEvent("SplashInters", "request", "AdFailed");
    }

    @Override
    public void onInterstitialAdLoaded() {
        // adLoaded is set before reportLoadTime, so the logged bucket gets the suc_ prefix.
        adLoaded = true;
        int progress = 50;
        if (progressBar!=null){
            progress = progressBar.getProgress();
        }
        startProgressAnimation(progress, 150);
        reportLoadTime();
        DebugLog.logD("zzz", "SplashInters onInterstitialAdLoaded");
        Analytics.logEvent("SplashInters", "request", "AdLoaded");
    }

    @Override
    public void onInterstitialAdOpened() {

    }

    @Override
    public void onInterstitialAdClosed() {

    }

}
