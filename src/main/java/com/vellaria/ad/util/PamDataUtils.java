/*
 * Maps an ad revenue value to a user group name for the interstitial or banner format and wraps
 * the name in a nested Bundle. The group tables come from FirebaseAdManager as maps from a country
 * code key to ranged groups, and each is cached in a static field once a fetch returns non-null.
 * The device country code is cached the same way. Control runs from getKvBundle to
 * getGroupNameByFormat, then to getIntersGroup or getBannerGroup, and finally to getGroupName.
 */
package com.vellaria.ad.util;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

import com.vellaria.ad.manager.FirebaseAdManager;
import com.vellaria.ad.manager.VellaRiaAd;
import com.vellaria.ad.model.PamUserGroupBean;
import com.velritia.collagemaker.Labels;

import java.util.List;
import java.util.Map;

public class PamDataUtils {

    private static final String TAG = Labels.decode("", "");
    public static final String BUNDLE_KEY_OFFICIAL = Labels.decode("", "");
    public static final String BUNDLE_KEY_CUSTOM = Labels.decode("", "");
    public static final String FORMAT_INTERS = Labels.decode("", "");
    public static final String FORMAT_BANNER = Labels.decode("", "");
    private static String countryCode;
    private static Map<String, List<PamUserGroupBean>> intersGroup;
    private static Map<String, List<PamUserGroupBean>> bannerGroup;

    /**
     * When the device country equals the decoded code, the entry with that key is used; otherwise
     * the first entry whose key differs from it is used. Only one entry is ever searched, in the
     * map's iteration order, and null is returned when no entry qualifies.
     */
    private static String getBannerGroup(double revenues) {
        if (null == bannerGroup) {
            // A null fetch is not cached, so it is retried on the next call.
            bannerGroup = FirebaseAdManager.getInstance().getBannerGroup();
        }
        if (null == bannerGroup) {
            return null;
        }
        String myCountryCode = getCountryCode();
        boolean countryMatches = ObjectsCompat.equals(myCountryCode, Labels.decode("", ""));
        String groupName = null;
        for (Map.Entry<String, List<PamUserGroupBean>> entry : bannerGroup.entrySet()) {
            String countryCode = entry.getKey();
            if (countryMatches) {
                if (ObjectsCompat.equals(countryCode, Labels.decode("", ""))) {
                    groupName = getGroupName(entry.getValue(), revenues);
                    break;
                }
            } else {
                if (!ObjectsCompat.equals(countryCode, Labels.decode("", ""))) {
                    groupName = getGroupName(entry.getValue(), revenues);
                    break;
                }
            }
        }
        return groupName;
    }

    /**
     * This needs VellaRiaAd.applicationContext to be set before the first call.
     * getCountryCodeDefaultUS never returns an empty string, so the upper-cased result is cached
     * after the first call.
     */
    public static String getCountryCode() {
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode;
        }
        countryCode = DeviceUtils.getCountryCodeDefaultUS(VellaRiaAd.applicationContext);
        countryCode = countryCode.toUpperCase();
        return countryCode;
    }

    /**
     * Each range is half-open. For {0.5, 1.0}, a revenue of 0.5 matches but 1.0 does not. Entries
     * with fewer than two values are skipped, and the first match in list order wins.
     */
    private static String getGroupName(List<PamUserGroupBean> list, double revenues) {
        for (int index = 0; index < list.size(); index++) {
            PamUserGroupBean pamUserGroupBean = list.get(index);
            float[] rangeValue = pamUserGroupBean.getRange();
            if (rangeValue.length > 1) {
                double start = rangeValue[0];
                double end = rangeValue[1];
                if (revenues >= start && revenues < end) {
                    return pamUserGroupBean.getGroupName();
                }
            }
        }
        return null;
    }

    /**
     * A format other than the two constants returns null.
     */
    public static String getGroupNameByFormat(double revenues, String format) {
        String groupName = null;
        if (ObjectsCompat.equals(format, FORMAT_INTERS)) {
            groupName = getIntersGroup(revenues);
        } else if (ObjectsCompat.equals(format, FORMAT_BANNER)) {
            groupName = getBannerGroup(revenues);
        }
        return groupName;
    }

    /**
     * Works the same way as getBannerGroup, but on the interstitial table.
     */
    private static String getIntersGroup(double revenues) {
        if (null == intersGroup) {
            intersGroup = FirebaseAdManager.getInstance().getIntersGroup();
        }
        if (null == intersGroup) {
            return null;
        }
        String myCountryCode = getCountryCode();
        boolean countryMatches = ObjectsCompat.equals(myCountryCode, Labels.decode("", ""));
        String groupName = null;
        for (Map.Entry<String, List<PamUserGroupBean>> entry : intersGroup.entrySet()) {
            String countryCode = entry.getKey();
            if (countryMatches) {
                if (ObjectsCompat.equals(countryCode, Labels.decode("", ""))) {
                    groupName = getGroupName(entry.getValue(), revenues);
                    break;
                }
            } else {
                if (!ObjectsCompat.equals(countryCode, Labels.decode("", ""))) {
                    groupName = getGroupName(entry.getValue(), revenues);
                    break;
                }
            }
        }
        return groupName;
    }

    /**
     * Returns null when no group is found or any step throws. Otherwise the group name goes under
     * BUNDLE_KEY_CUSTOM in an inner Bundle, stored under BUNDLE_KEY_OFFICIAL in the outer one.
     */
    public static Bundle getKvBundle(double revenues, String format) {
        Bundle bundleUserKv = null;
        try {
            String groupName = getGroupNameByFormat(revenues, format);
            if (!TextUtils.isEmpty(groupName)) {
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_KEY_CUSTOM, groupName);
                bundleUserKv = new Bundle();
                bundleUserKv.putBundle(BUNDLE_KEY_OFFICIAL, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bundleUserKv;
    }
}
