/*
 * Offers the remove-ads purchase in a non-cancelable dialog and closes itself when that purchase
 * succeeds. While its view exists it is registered as a BillingHelper listener: onCreateView
 * registers it and either starts billing setup or re-queries the inventory, and onDestroyView
 * unregisters it. The pro button launches the purchase flow. On success for that product, the
 * purchase callback broadcasts an app event, stores the vip type and dismisses. The other billing
 * callbacks only log or do nothing.
 */
package com.velritia.collage.ui.common;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class ProDialog extends DialogFragment implements View.OnClickListener, BillingHelper.BillingListener {

    public static void showProDialog(FragmentManager fm, String tag) {
        ProDialog cd = new ProDialog();
        cd.setCancelable(false);
        cd.show(fm, tag);
    }

    /**
     * Exceptions from starting the purchase are logged and swallowed, so a failed launch leaves
     * the dialog as it was.
     */
    private void purchaseRemoveAd() {
        try {
            Analytics.logEvent("Buy_Event",
                    "in", "HomePro");
            BillingHelper.getInstance().buyProduct(getActivity(), "remove_ad");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this listener in both branches before anything can call back. A helper that is not
     * ready is initialized, and a ready one re-queries the inventory.
     */
    private void initBilling() {
        if (!BillingHelper.getInstance().isReady()) {
            BillingHelper.getInstance().addListener(this).initialize(getContext(), "");
        } else {
            BillingHelper.getInstance().addListener(this);
            BillingHelper.getInstance().queryAllInventory();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_pro:
                purchaseRemoveAd();
                break;
        }
    }

    @Override
    public void onConsumeResult(boolean consumeSuc, String developerPayload, String result) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 去掉title
        try {
            // Each window call is wrapped separately, so a failure in one does not skip the other
            // or the inflation.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        View root = inflater.inflate(R.layout.fragment_dialog_pro, container, false);
        FrameLayout proButton = root.findViewById(R.id.btn_pro);
        FrameLayout closeButton = root.findViewById(R.id.btn_close);
        initBilling();
        closeButton.setOnClickListener(this);
        proButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with initBilling in onCreateView, so a dialog whose view is gone no longer
        // receives billing callbacks.
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onInitResult(boolean initSuc, String error) {
        DebugLog2.logMessage(" onIabSetupCompleted suc = " + initSuc + " result = " + error);
    }

    @Override
    public void onPurchaseResult(boolean suc, String purchaseSku, String error) {
        DebugLog2.logMessage(" onPurchaseSucceed suc = " + suc + " error = " + error);
        if (suc) {
            try {
                // Matches the product id ignoring case; a success for any other product changes
                // nothing here.
                if ("remove_ad".equalsIgnoreCase(purchaseSku)) {// 去广告
                    RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                    PreferenceHelper.setVipType(getContext(), 1);
                    // The allowing-state-loss variant lets the dismiss go through even when the
                    // callback arrives after the state was saved.
                    dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onQueryResult(boolean queryConsumableSkuSuc, ArrayList<String> purchasedSkus, String error) {

    }

    @Override
    public void onSkuDetailsResult(boolean queryDetailsSuc, List<SkuDetails> skuDetailsList, String result) {
        DebugLog2.logMessage(" onProductQuerySucceed suc = " + queryDetailsSuc + " result = " + result);
    }
}
