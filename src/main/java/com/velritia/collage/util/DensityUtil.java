package com.velritia.collage.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velritia.collage.App;
import com.velritia.collage.util.ui.ContextUtils;
import com.velritia.collage.util.ui.ViewUtils;
import com.velritia.collagemaker.BuildConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Screen and density helpers: dp to px, screen size in px, dp and inches. The methods without a
 * Context use the metrics SplashActivity stored through initDensity, or the App's until then. It
 * also holds the small device and intent helpers the screens call on it: SDK level, country and
 * language, installed apps, assets, and opening web, store and mail pages.
 */
public class DensityUtil {
    private static final String TAG = "DensityUtil";

    /** Diagonal in inches from which a screen counts as large (a 7-inch tablet). */
    public static final float largeScreenSize = 7.0f;

    private static final String MARKET_SCHEME = "market://";
    private static final String PLAY_STORE_WEB = "https://play.google.com/store/apps/";
    private static final String FEEDBACK_EMAIL = "support@mail.example";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private static float density;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Stores the activity's display metrics for the methods that take no Context. Called once
     * from SplashActivity.
     */
    public static void initDensity(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private static DisplayMetrics appMetrics() {
        return App.getAppContext().getResources().getDisplayMetrics();
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 28.
     */
    public static int dp2px(float dp) {
        float d = density > 0 ? density : appMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return ContextUtils.dpToPx(context, dp);
    }

    /** Screen width in pixels. */
    public static int getScreenWidth() {
        return screenWidth > 0 ? screenWidth : appMetrics().widthPixels;
    }

    /** Screen height in pixels, without the system bars the display leaves out. */
    public static int getScreenHeight() {
        return screenHeight > 0 ? screenHeight : appMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Screen width in dp, e.g. 1080px at density 3 gives 360. */
    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density);
    }

    /** Screen height in dp, e.g. 2340px at density 3 gives 780. */
    public static int getScreenHeightDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    /**
     * Height of the window area not covered by the system bars or the keyboard. Before the
     * window has been laid out that area is empty, and the screen height is returned instead.
     */
    public static int getVisibleHeight(Activity activity) {
        Rect frame = ViewUtils.getVisibleDisplayFrame(activity);
        return frame.height() > 0 ? frame.height() : getScreenHeight(activity);
    }

    /**
     * Diagonal of the whole display in inches, from its real pixel size and pixel density;
     * compare with largeScreenSize.
     */
    public static float getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = ContextUtils.getWindowManager(context);
        wm.getDefaultDisplay().getRealMetrics(dm);
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return (float) Math.sqrt(w * w + h * h);
    }

    public static boolean isSdkAtLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    /**
     * Upper-case country code of the SIM card, or of the default locale when there is no SIM
     * country. Never null; empty when neither is known.
     */
    public static String getCountryCode() {
        String code = null;
        try {
            TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getSimCountryIso();
            }
        } catch (Exception e) {
            Log.w(TAG, "getCountryCode: " + e);
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return code == null ? "" : code.toUpperCase(Locale.US);
    }

    /** True when the display language is Chinese (any region). */
    public static boolean isChinese() {
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    /**
     * Remote entries carry the lowest app version code that can show them; this build supports
     * them when its own version code is at least that.
     */
    public static boolean isVersionSupported(int versionCode) {
        return BuildConfig.VERSION_CODE >= versionCode;
    }

    /**
     * Rewarded ads come from Google Mobile Ads, which needs Google Play services; without them no
     * reward can be earned to unlock an item.
     */
    public static boolean isRewardUnlockSupported() {
        return isAppInstalled(App.getAppContext(), GMS_PACKAGE);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the asset at this path (relative to the assets folder) can be opened. */
    public static boolean assetExists(Context context, String pathInAssets) {
        if (context == null || TextUtils.isEmpty(pathInAssets)) return false;
        InputStream is = null;
        try {
            is = context.getAssets().open(pathInAssets);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Opens the url (web, market or any other scheme) in the app that handles it. Returns false
     * when no app handles it.
     */
    public static boolean openUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + url);
            return false;
        }
    }

    /**
     * Opens a market:// link in the store app. Without a store app the same page opens on the
     * Play web site: market://details?id=x becomes https://play.google.com/store/apps/details?id=x.
     */
    public static void openMarketUrl(Context context, String marketUrl) {
        if (openUrl(context, marketUrl)) return;
        if (marketUrl != null && marketUrl.startsWith(MARKET_SCHEME)) {
            openUrl(context, PLAY_STORE_WEB + marketUrl.substring(MARKET_SCHEME.length()));
        }
    }

    /**
     * Lets the user pick a mail app for a feedback mail to the support address.
     */
    public static void openFeedbackEmail(Activity activity) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAIL});
            email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for CollageMaker");
            email.putExtra(Intent.EXTRA_TEXT, "");
            email.setType("message/rfc822");
            activity.startActivity(Intent.createChooser(email, "Choose an Email client :"));
        } catch (Exception e) {
            Log.w(TAG, "openFeedbackEmail: " + e);
        }
    }
}
