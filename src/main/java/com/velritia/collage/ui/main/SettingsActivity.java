/*
 * Builds the settings screen as a vertical list of inflated rows, one per SettingItem, each tagged
 * with a string key that a shared click listener uses to pick its action. onCreate fills items
 * through loadSettingItems before buildItemViews inflates the rows; the order matters because
 * buildItemViews only reads the list. The activity registers as a BillingHelper listener in
 * loadSettingItems and removes itself in onDestroy. A remove_ad purchase or restore sets the VIP
 * type and drops the remove-ad row. onResume and the resolution dialog callback update row
 * subtitles in place by finding rows through their tags.
 */
package com.velritia.collage.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.ProDialog;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DialogUtils;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.ShareUtils;
import com.velritia.collage.view.ResolutionAlertDialog;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

import com.velritia.collage.analytics.Analytics;

public class SettingsActivity extends BaseActivity implements View.OnClickListener , BillingHelper.BillingListener{
    /**
     * Row keys. Each one is stored as a view tag and compared ignoring case, both in the click
     * listener and in removeAdItemIfPro.
     */
    private static final String savePathKey = "key_save_path";
    private static final String versionKey = "key_version";
    private static final String privacyKey = "key_privacy";
    private static final String rateKey = "key_rate";
    private static final String shareKey = "key_share";
    private static final String removeAdKey = "key_remove_ad";
    private static final String restoreProKey = "key_restore_pro";
    private static final String unsubscribeKey = "key_unsubscrible";
    private static final String resolutionKey = "key_resolution";
    private static final String feedbackKey = "key_feedback";

    private FrameLayout backButton;

    private LinearLayout itemContainer;

    /**
     * Set when the activity is constructed and read again in loadSettingItems and onResume, so the
     * row shows the directory current at each of those points.
     */
    private String savePath = PhotoFileUtils.getStorageDir();


    @Override
    public void onInitResult(boolean success, String message) {

    }

    @Override
    public void onPurchaseResult(boolean success, String sku, String message) {
        // Only a successful purchase of the remove_ad sku counts. An empty sku fails the check
        // first, and the sku name is compared ignoring case.
        if (success && !TextUtils.isEmpty(sku) && "remove_ad".equalsIgnoreCase(sku)){
            // Stores VIP type 1 before the row check below, which removes the row only when
            // PreferenceHelper.isVip reports true.
            PreferenceHelper.setVipType(this, 1);
            //hide remove ad item
            removeAdItemIfPro();
        }
    }

    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> skuDetailsList, String message) {

    }

    @Override
    public void onConsumeResult(boolean success, String token, String message) {

    }

    @Override
    public void onQueryResult(boolean success, ArrayList<String> skuList, String message) {
        // A restore succeeds only when the query succeeded and the returned list contains exactly
        // remove_ad. Any other result, including a successful query without that sku, shows the
        // failure toast.
        if (success && skuList!=null&&skuList.contains("remove_ad")){
            PreferenceHelper.setVipType(this, 1);
            //hide remove ad item
            removeAdItemIfPro();

            Toast.makeText(this, R.string.restore_succeed, Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this, R.string.restore_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plain holder for one row: key becomes the view tag, while title and value fill the row's two
     * text views.
     */
    private class SettingItem{
        String key;
        String title;
        String value;
    }

    /**
     * Filled by loadSettingItems, which only appends and never clears it, so calling that method a
     * second time would add duplicate rows.
     */
    private ArrayList<SettingItem> items= new ArrayList<>();

    /**
     * Looks for the row tagged with the remove-ad key and removes it when the user is VIP. For
     * other users the method does nothing.
     */
    private void removeAdItemIfPro(){
        if (PreferenceHelper.isVip(this)){
            for (int i=0;i<itemContainer.getChildCount();i++){
                View itemView = itemContainer.getChildAt(i);
                if (removeAdKey.equalsIgnoreCase((String)itemView.getTag())){
                    itemContainer.removeViewAt(i);
                }
            }

        }
    }

    private void closeScreen() {
        finish();
    }

    private void buildItemViews(){
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        itemContainer = findViewById(R.id.ly_content);
        // Clears any existing rows, so the container holds only the rows built from items.
        itemContainer.removeAllViews();
        for (SettingItem item: items){
            String title = item.title;
            String value = item.value;

            // Inflated with a null parent, so the layout_ attributes on the row's root are not
            // applied and the container's default layout params are used.
            FrameLayout itemView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.setting_item_view, null);

            TextView titleView = itemView.findViewById(R.id.tv_title);
            TextView valueView = itemView.findViewById(R.id.tv_subtitle);
            titleView.setText(title);
            valueView.setText(value);

            // The tag is the row's identity for click handling, removal and subtitle updates.
            itemView.setTag(item.key);
            itemView.setOnClickListener(itemClickListener);

            itemContainer.addView(itemView);
        }
    }

    private void loadSettingItems(){

        savePath = PhotoFileUtils.getStorageDir();

        SettingItem resolutionItem = new SettingItem();
        resolutionItem.key = resolutionKey;
        resolutionItem.title = getString(R.string.setting_resolution);

        // Resolution code from preferences: 0 shows Low Resolution, 1 shows Regular, and any other
        // value, for example 2, shows High Resolution.
        int solution = PreferenceHelper.getPhotoSaveSolution(App.getAppContext());

        resolutionItem.value = solution== 0?"Low Resolution":(solution== 1?"Regular Resolution":"High Resolution");
        items.add(resolutionItem);

        SettingItem savePathItem = new SettingItem();
        savePathItem.key = savePathKey;
        savePathItem.title = getString(R.string.save_path_title);
        savePathItem.value = savePath;
        items.add(savePathItem);

        SettingItem rateItem = new SettingItem();
        rateItem.key = rateKey;
        rateItem.title = getString(R.string.setting_rate);
        rateItem.value = getString(R.string.setting_rate);
        items.add(rateItem);


        SettingItem feedbackItem = new SettingItem();
        feedbackItem.key = feedbackKey;
        feedbackItem.title = getString(R.string.setting_feedback);
        feedbackItem.value = getString(R.string.setting_feedback);;
        items.add(feedbackItem);

        SettingItem shareItem = new SettingItem();
        shareItem.key = shareKey;
        shareItem.title = getResources().getString(R.string.share);
        shareItem.value = getResources().getString(R.string.share_value);
        items.add(shareItem);

        // Billing rows appear only when App.isEnabled is set. Within that, the remove-ad row is
        // left out for users who are already VIP, while the restore and unsubscribe rows are
        // always added.
        if (App.isEnabled){
            if (!PreferenceHelper.isVip(this)){
                SettingItem removeAdItem = new SettingItem();
                removeAdItem.key = removeAdKey;
                removeAdItem.title = getString(R.string.setting_remove_ad);
                removeAdItem.value = getString(R.string.setting_remove_ad_tip);
                items.add(removeAdItem);
            }

            //restore pro item
            SettingItem restoreProItem = new SettingItem();
            restoreProItem.key = restoreProKey;
            restoreProItem.title = getString(R.string.setting_restore_pro);
            restoreProItem.value = getString(R.string.setting_restore_pro_tip);
            items.add(restoreProItem);

            SettingItem unsubsItem = new SettingItem();
            unsubsItem.key = unsubscribeKey;
            unsubsItem.title = getString(R.string.setting_unsubs);
            unsubsItem.value = getString(R.string.setting_unsubs);
            items.add(unsubsItem);
        }

        SettingItem privacyItem = new SettingItem();
        privacyItem.key = privacyKey;
        privacyItem.title = getString(R.string.setting_privacy);
        privacyItem.value = getString(R.string.setting_privacy);
        items.add(privacyItem);

        SettingItem versionItem = new SettingItem();
        versionItem.key = versionKey;
        versionItem.title = getString(R.string.setting_version);
        versionItem.value = "1.9.9";
        items.add(versionItem);

        // Registers for billing callbacks here. The matching removeListener call is in onDestroy.
        BillingHelper.getInstance().addListener(this);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on views without a String tag are ignored, which also keeps the String casts
            // below from failing.
            if (v.getTag()==null||!(v.getTag() instanceof String)) return;
            if (privacyKey.equalsIgnoreCase((String)v.getTag())) {
                DensityUtil.openUrl(SettingsActivity.this, "https://privacy-policy.example/collage");
            }else if (rateKey.equalsIgnoreCase((String)v.getTag())) {
                // Shows the rating prompt over this screen and passes this activity in.
                RateDialogFragment.showDialog(getSupportFragmentManager(), SettingsActivity.this);
            }else if (feedbackKey.equalsIgnoreCase((String)v.getTag())) {
                DensityUtil.openFeedbackEmail(SettingsActivity.this);
            }else if (resolutionKey.equalsIgnoreCase((String)v.getTag())) {
                DialogUtils.showResolutionDialog(SettingsActivity.this, new ResolutionAlertDialog.ResolutionSelectListener() {
                    @Override
                    public void onResolutionSelected(int which) {

                        // After a pick, the subtitle is read again from preferences rather than
                        // taken from which. It is updated only if both the row and its subtitle
                        // view are found.
                        View itemView = itemContainer.findViewWithTag(resolutionKey);
                        TextView valueView;
                        if (itemView!=null&& (valueView = itemView.findViewById(R.id.tv_subtitle))!=null){
                            int solution = PreferenceHelper.getPhotoSaveSolution(App.getAppContext());
                            valueView.setText(solution== 0?"Low Resolution":(solution== 1?"Regular Resolution":"High Resolution"));
                        }
                    }
                });
            }else if (shareKey.equalsIgnoreCase((String)v.getTag())) {
                Analytics.logEvent("ShareApp");
                // The shared text is the localized share message followed by the store page
                // address, joined by one space.
                String shareText = String.format("%s https://play.google.com/store/apps/details?id=com.velritia.collagemaker", SettingsActivity.this.getResources().getString(R.string.share_text));
                ShareUtils.shareText(SettingsActivity.this, shareText);

            }else if (savePathKey.equalsIgnoreCase((String)v.getTag())) {
                SavePathActivity.start(SettingsActivity.this);
            }else if (versionKey.equalsIgnoreCase((String)v.getTag())) {
                // The version item has no action
            }else if (removeAdKey.equalsIgnoreCase((String)v.getTag())) {
                // Opens the pro purchase dialog under the fragment tag setting_pro_dialog.
                ProDialog.showProDialog(getSupportFragmentManager(), "setting_pro_dialog");

            }else if (restoreProKey.equalsIgnoreCase((String)v.getTag())) {
                // Asks BillingHelper to query purchases. onQueryResult then either sets the VIP
                // type with a success toast or shows the failure toast.
                BillingHelper.getInstance().queryPurchases();

            }else if (unsubscribeKey.equalsIgnoreCase((String)v.getTag())) {
                String url = "https://play.google.com/store/account/subscriptions";
                DensityUtil.openUrl(SettingsActivity.this, url);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the back button uses this listener. Rows use itemClickListener instead.
        if (v.getId()==R.id.btn_back){
            closeScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        loadSettingItems();
        buildItemViews();

        Analytics.logEvent("EnterSettings");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the BillingHelper singleton so that it no longer calls back into a
        // destroyed activity.
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Re-reads the storage directory on each resume, so a change made in SavePathActivity
            // shows in the row. Any failure here is printed and ignored.
            savePath = PhotoFileUtils.getStorageDir();
            FrameLayout itemView = (FrameLayout)itemContainer.findViewWithTag(savePathKey);
            TextView valueView;
            if (itemView!=null && (valueView=itemView.findViewById(R.id.tv_subtitle))!=null){
                valueView.setText(savePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
