/*
 * Runs a subscription paywall with a yearly and a monthly plan card, a looping background video, a
 * frame animation and an endlessly scrolling strip of preview images. onCreate reads the source
 * code from the launching intent, builds the views, preselects the yearly plan and registers
 * billingListener with the BillingHelper singleton before initializing it. The continue button
 * buys the chosen plan and logs analytics for the source, and the restore link queries existing
 * purchases. Billing callbacks post their work to the UI thread: SKU details replace the default
 * prices and trial lengths, purchase results set the VIP type and ad blocking, and query results
 * show restore toasts only when a restore was requested.
 */
package com.velritia.collage.ui.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;
import com.android.billingclient.api.SkuDetails;
import com.vellaria.ad.manager.AdLogger;
import com.vellaria.ad.manager.BidIntersAdManager;
import com.vellaria.ad.manager.VellaRiaAd;
import com.velritia.collage.billing.PeriodParser;
import com.velritia.collage.promote.TextureVideoView;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;
import com.velritia.collagemaker.databinding.ViewHolderBillingBinding;
import com.velritia.photolab.widget.GradientStrokeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingActivity extends BaseActivity {

    // Source codes telling which screen opened the billing page.
    public static final String UTM_AF = "AF_UTM";
    public static final String UTM_YE = "YE_UTM";
    public static final String UTM_CT = "CT_UTM";

    public static final String UTM_PR = "PR_UTM";
    public static final String UTM_DH = "DH_UTM";

    public static final String UTM_AF_BANNER = "AF_BAN_UTM";
    public static final String UTM_YE_BANNER = "YE_BAN_UTM";
    public static final String UTM_CT_BANNER = "CT_BAN_UTM";

    public static final String UTM_HOME = "HOME_UTM";

    public static final String UTM_ICON = "ICON_UTM";
    public static final String UTM_SEC = "SEC_UTM";

    /**
     * Intent extra key for the source code; start4 writes it and onCreate reads it into billFrom.
     */
    static final String EXTRA_BILL_FROM = "KEY_BILL_FROM";

    private TextureVideoView videoView;

    private ImageView yearlyBg;
    private GradientStrokeView yearlyStroke;
    private TextView yearlyPrice;
    private TextView yearlyTrialText;

    private ImageView monthlyBg;
    private GradientStrokeView monthlyStroke;
    private TextView monthlyPrice;
    private TextView monthlyTrialText;

    private TextView billingTip;

    private RecyclerView recyclerView;

    /**
     * -1 until initViews calls selectPlan(0); afterwards 0 means the yearly plan and 1 the monthly
     * plan, the indexes used by selectPlan and purchase.
     */
    private int selectedPlan = -1;

    /**
     * Shown until SKU details arrive; applySkuDetails overwrites these with the store's formatted
     * price strings.
     */
    private String monthlyPriceText = "$9.99";
    private String yearlyPriceText = "$29.99";

    /**
     * Default trial lengths, replaced per SKU in applySkuDetails; a value of 0 switches the
     * billing tip to its no-trial text in selectPlan.
     */
    private int monthlyTrialDays = 3;
    private int yearlyTrialDays = 3;

    private ImageView fluView;

    private String billFrom;

    /**
     * Set by onRestoreClicked so that onQueryResult shows a toast only for a query the user asked
     * for, not for other purchase queries.
     */
    private boolean restorePending;

    /**
     * Maps billFrom to a per-source event; every listed source except UTM_HOME also logs
     * All_Purchase, and an empty, null or unknown source logs nothing.
     */
    private void reportPurchaseSource(){
        if (!TextUtils.isEmpty(billFrom)) {
            switch (billFrom){
                case UTM_AF:
                    Analytics.logEvent("AF_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_YE:
                    Analytics.logEvent("YE_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_CT:
                    Analytics.logEvent("CT_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_PR:
                    Analytics.logEvent("PR_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_DH:
                    Analytics.logEvent("DH_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_AF_BANNER:
                    Analytics.logEvent("AF_Banner_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_YE_BANNER:
                    Analytics.logEvent("YE_Banner_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_CT_BANNER:
                    Analytics.logEvent("CT_Banner_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_HOME:
                    Analytics.logEvent("HOME_Purchase");
                    break;
                case UTM_ICON:
                    Analytics.logEvent("ICON_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
                case UTM_SEC:
                    Analytics.logEvent("SEC_Purchase");
                    Analytics.logEvent("All_Purchase");
                    break;
            }
        }
    }

    /**
     * Repeated selection of the same plan returns at once; the -1 start value makes the first call
     * from initViews run in full.
     */
    private void selectPlan(int selPlan) {
        if (selectedPlan == selPlan) return;

        selectedPlan = selPlan;

        // Each style step is written once per card, so the selected card gets the highlight
        // background, visible stroke, 23sp white trial text, and the other card the plain
        // background, hidden stroke and 16sp faded text.
        yearlyBg.setImageResource(selectedPlan == 0 ? R.mipmap.img_billing_bg_select_dark : R.mipmap.img_billing_bg_dark);
        monthlyBg.setImageResource(selectedPlan == 1 ? R.mipmap.img_billing_bg_select_dark : R.mipmap.img_billing_bg_dark);

        yearlyStroke.setVisibility(selectedPlan == 0 ? View.VISIBLE : View.INVISIBLE);
        monthlyStroke.setVisibility(selectedPlan == 1 ? View.VISIBLE : View.INVISIBLE);

        yearlyTrialText.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedPlan == 0 ? 23F : 16F);
        monthlyTrialText.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedPlan == 1 ? 23F : 16F);

        yearlyTrialText.setTextColor(getResources().getColor(selectedPlan == 0 ? R.color.white : R.color.transparent_70p));
        monthlyTrialText.setTextColor(getResources().getColor(selectedPlan == 1 ? R.color.white : R.color.transparent_70p));


        // Both trial labels are rebuilt here so they reflect the latest trial days whenever the
        // selection changes.
        yearlyTrialText.setText(String.format(getString(R.string.billing_day_free_trail_format), yearlyTrialDays));
        monthlyTrialText.setText(String.format(getString(R.string.billing_day_free_trail_format), monthlyTrialDays));

        // Stays 0 if selectedPlan is neither 0 nor 1, which selects the no-trial tip.
        int trailDayCount = 0;
        switch (selectedPlan) {
            case 0: {
                trailDayCount = yearlyTrialDays;
                break;
            }
            case 1: {
                trailDayCount = monthlyTrialDays;
                break;
            }
        }

        // For example yearlyTrialDays 3 with the yearly plan selected formats the trial tip with
        // 3; a plan with 0 trial days gets the fixed no-trial tip.
        if (trailDayCount > 0) {
            billingTip.setText(String.format(getString(R.string.billing_tip_with_trial_format), trailDayCount));
        }
        else {
            billingTip.setText(getString(R.string.billing_tip_without_trial));
        }
    }

    /**
     * Launches this screen from the given activity and passes the source code as the extra later
     * read into billFrom.
     */
    public static void start4(Activity ctx, String fromSource) {
        Intent intent = new Intent(ctx, BillingActivity.class);
        intent.putExtra(EXTRA_BILL_FROM, fromSource);
        ctx.startActivity(intent);
    }

    /**
     * Replaces the image with the frame-animation drawable and starts it; the cast assumes ani_flu
     * inflates to an AnimationDrawable.
     */
    private void startFluAnimation() {
        fluView.setImageResource(R.drawable.ani_flu);
        AnimationDrawable drawable = (AnimationDrawable)fluView.getDrawable();
        drawable.start();

    }

    /**
     * Plan 0 buys subs_yearly and plan 1 buys subs_monthly; any other value starts no purchase.
     */
    private void purchase() {
        switch (selectedPlan) {
            case 0: {
                BillingHelper.getInstance().buySubscription(this, "subs_yearly");
                break;
            }
            case 1: {
                BillingHelper.getInstance().buySubscription(this, "subs_monthly");
                break;
            }
        }

        // Runs right after the purchase flow is started, so the source event is logged whether or
        // not the purchase later succeeds.
        reportPurchaseSource();
    }

    /**
     * Sets up a horizontal strip backed by BillingAdapter, whose large item count lets it keep
     * scrolling in one direction.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        BillingAdapter adapter = new BillingAdapter(Arrays.asList(
                R.mipmap.img_billing_comic_face,
                R.mipmap.img_billing_cartoon_filter,R.mipmap.img_billing_cartoon_image));
        recyclerView.setAdapter(adapter);

        // Keep the preview strip scrolling: restart the scroll whenever it stops.
        recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Each run scrolls 1000 px over 10000 ms at constant speed (100 px per
                    // second); when it ends and the strip goes idle, the next run starts.
                    recyclerView.smoothScrollBy(1000, 0, new LinearInterpolator(), 10000);
                }
            }
        });

        // Starts the first run, since the listener only reacts after a scroll has ended.
        recyclerView.smoothScrollBy(1000, 0, new LinearInterpolator(), 10000);

    }


    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_yearly).setOnClickListener(this::onYearlyClicked);
        findViewById(R.id.btn_monthly).setOnClickListener(this::onMonthlyClicked);
        findViewById(R.id.btn_continue).setOnClickListener(this::onContinueClicked);
        TextView restoreView = findViewById(R.id.btn_restore);
        // Underlines the restore link; ANTI_ALIAS_FLAG is included because setPaintFlags replaces
        // the whole flag set.
        restoreView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        restoreView.setOnClickListener(this::onRestoreClicked);

        TextView priTv = findViewById(R.id.tv_privacy);
        TextView termsTv = findViewById(R.id.tv_terms);

        priTv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        termsTv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        priTv.setOnClickListener(this::onPrivacyClicked);
        termsTv.setOnClickListener(this::onTermsClicked);

        yearlyBg = findViewById(R.id.bg_yearly);
        yearlyStroke = findViewById(R.id.stroke_yearly);
        yearlyPrice = findViewById(R.id.tv_price_yearly);
        yearlyTrialText = findViewById(R.id.tv_free_trail_yearly);

        monthlyBg = findViewById(R.id.bg_monthly);
        monthlyStroke = findViewById(R.id.stroke_monthly);
        monthlyPrice = findViewById(R.id.tv_price_monthly);
        monthlyTrialText = findViewById(R.id.tv_free_trail_monthly);

        billingTip = findViewById(R.id.tv_billing_tip);

        // Fills the price labels with the default texts; applySkuDetails later rewrites them with
        // store prices.
        yearlyPrice.setText(String.format(getString(R.string.year_price), yearlyPriceText));
        monthlyPrice.setText(String.format(getString(R.string.month_price), monthlyPriceText));



        // Must run after the card views above are found, since selectPlan styles all of them.
        selectPlan(0);

        videoView = findViewById(R.id.video_view);
        fluView = findViewById(R.id.iv_flu);
        // Waits for the first layout pass and removes the listener inside the callback so the
        // animation is started only once.
        fluView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fluView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                startFluAnimation();

            }
        });

    }


    private void onBackClicked(View view) {
        this.finish();
    }

    private void onYearlyClicked(View view) {
        selectPlan(0);
    }

    private void onMonthlyClicked(View view) {
        selectPlan(1);
    }

    private void onContinueClicked(View view) {
        purchase();
    }

    /**
     * Marks the query as user-requested before it is sent so the result callback can tell it
     * apart.
     */
    private void onRestoreClicked(View view) {
        restorePending = true;
        BillingHelper.getInstance().queryPurchases();
    }

    private void onPrivacyClicked(View view) {
        DensityUtil.openUrl(this, "https://privacy.example/privacy-policy");
    }

    private void onTermsClicked(View view) {
        DensityUtil.openUrl(this,"https://support.google.com/googleplay/answer/7018481?ref_topic=1689236");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because window features must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_billing);

        // A missing extra leaves billFrom null, which reportPurchaseSource and onPurchaseResult
        // treat as no source.
        try {
            billFrom = getIntent().getStringExtra(EXTRA_BILL_FROM);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Views are bound before the strip and before billing starts, so callbacks that update
        // prices find initialized text views.
        initViews();

        initRecyclerView();

        BidIntersAdManager.getInstance().requestInterstitialAd();

        // The listener is added before initialize so results reported during initialization reach
        // this screen; onDestroy removes it again.
        BillingHelper.getInstance().addListener(billingListener).initialize(this, "");
    }

    private void showRestoreSuccess(){
        Toast.makeText(this, R.string.restore_success, Toast.LENGTH_SHORT).show();
    }

    private void showRestoreFailed(){
        Toast.makeText(this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener, which holds a reference to this activity, so the singleton
        // stops calling into a destroyed screen.
        BillingHelper.getInstance().removeListener(billingListener);
    }

    // The system back action is ignored; the screen closes via its back button.
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The video source is set and playback started on every onStart, pairing with the stop
            // in onStop.
            videoView.setRawData(R.raw.subs_mv_1);
            videoView.play();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            videoView.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread via onSkuDetailsResult; SKU ids are matched case-insensitively and
     * unmatched SKUs are ignored. An exception part way through leaves the fields updated so far
     * and keeps the remaining defaults.
     */
    private void applySkuDetails(boolean suc, List<SkuDetails> skuDetails) {
        if (suc && skuDetails != null) {
            try {
                for (SkuDetails sku : skuDetails) {
                    if (sku.getSku().equalsIgnoreCase("subs_monthly")) {
                        monthlyPriceText = sku.getPrice();
                        monthlyTrialDays = PeriodParser.parse(sku.getFreeTrialPeriod()).getDays();
                    } else if (sku.getSku().equalsIgnoreCase("subs_yearly")) {
                        yearlyPriceText = sku.getPrice();
                        yearlyTrialDays = PeriodParser.parse(sku.getFreeTrialPeriod()).getDays();
                    }
                }

                // The tip text and card styling are not redrawn here; selectPlan returns early for
                // the current plan, so the tip keeps the trial days it was built with.
                monthlyPrice.setText(String.format(getString(R.string.month_price), monthlyPriceText));
                yearlyPrice.setText(String.format(getString(R.string.year_price), yearlyPriceText));
                yearlyTrialText.setText(String.format(getString(R.string.billing_day_free_trail_format), ((yearlyTrialDays))));
                monthlyTrialText.setText(String.format(getString(R.string.billing_day_free_trail_format), (monthlyTrialDays)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter subclass overriding three callbacks; each calls super first and then updates this
     * screen.
     */
    private BillingHelper.BillingListener billingListener = new BillingHelper.BillingListenerAdapter() {
        @Override
        public void onPurchaseResult(boolean suc, String skuID, String purchase) {
            super.onPurchaseResult(suc, skuID, purchase);
            try {

                // A successful monthly result stores VIP type 2, blocks ads, logs paid events when
                // a source is known, and closes the screen.
                if (suc && "subs_monthly".equalsIgnoreCase(skuID)) {
                    PreferenceHelper.setVipType(BillingActivity.this, 2);
                    VellaRiaAd.setBlockAds(true);

                    if (!TextUtils.isEmpty(billFrom)) {
                        AdLogger.loadPurchaseAdPaidEvent(null, 6.93);
                        Analytics.logEvent("BILLING_SUC", "where", "MONTH");
                        String message = "buy_monthly: " + billFrom;
                    }

                    finish();
                }

                // Any failed result resets the VIP type to 0 and re-enables ads.
                if (!suc) {
                    PreferenceHelper.setVipType(BillingActivity.this, 0);
                    VellaRiaAd.setBlockAds(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onQueryResult(boolean suc, ArrayList<String> purchases, String purchaseJsons) {
            super.onQueryResult(suc, purchases, purchaseJsons);
            // Clearing the flag first means a later query without a restore request produces no
            // toast.
            if (restorePending) {
                restorePending = false;

                // A successful query with at least one purchase counts as a restored subscription;
                // a failure, null or empty list shows the failure toast.
                if (suc && purchases != null && purchases.size() > 0) {
                    runOnUiThread(() -> showRestoreSuccess());

                } else {
                    runOnUiThread(() -> showRestoreFailed());

                }

            }
        }


        @Override
        public void onSkuDetailsResult(boolean suc, List<SkuDetails> skuDetails, String skuDetailsJson) {
            super.onSkuDetailsResult(suc, skuDetails, skuDetailsJson);
            // Posted to the UI thread because applySkuDetails writes to text views.
            runOnUiThread(()->applySkuDetails(suc, skuDetails));
        }
    };


    /**
     * Feeds the preview strip; positions wrap around the short image list so the strip looks
     * endless.
     */
    public class BillingAdapter extends RecyclerView.Adapter<BillingViewHolder> {

        private List<Integer> resIds;

        public BillingAdapter(List<Integer> resIds) {
            this.resIds = resIds;
        }

        @NonNull
        @Override
        public BillingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with data binding, and the binding is stored on the holder so
            // onBindViewHolder can reach ivCartoon directly.
            ViewHolderBillingBinding binding =
                    DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.view_holder_billing, parent, false);

            BillingViewHolder holder = new BillingViewHolder(binding.getRoot());
            holder.binding = binding;
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull BillingViewHolder holder, int position) {
            // Wraps the position onto the image list, so with three images position 4 maps to
            // index 1, the cartoon filter image.
            int pos = position % resIds.size();
            int resId = resIds.get(pos);
            // Glide is bound to the item view, so the load is tied to that view and replaced when
            // the holder is rebound.
            com.bumptech.glide.Glide.with(holder.itemView).load(resId).into(holder.binding.ivCartoon);

        }

        // A large count lets the few images repeat as an endless strip.
        @Override
        public int getItemCount() {
            // Fixed at 100000 items whenever a list is set; at 100 px per second the strip takes a
            // long time to reach the end.
            return resIds != null ? 100000 : 0;
        }
    }

    public static class BillingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set by onCreateViewHolder right after construction and read in onBindViewHolder.
         */
        ViewHolderBillingBinding binding;

        public BillingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
