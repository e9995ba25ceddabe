/*
 * Gathers device facts for the ad code: OS level and version, brand and model, country code, root
 * signs, the advertising ID, a public IP address and a device identifier. Identifiers and the
 * public IP are first looked up through RecordId and, once worked out, saved back through it, so
 * later calls return the stored value. getDeviceId tries a stored ID, then the advertising ID,
 * then a Settings.Secure value, then a hashed fingerprint from getFakeDeviceId. Country lookup
 * falls from SIM to network, or to a reflective lookup on CDMA phones, and then to the resource
 * locale. The advertising ID and public IP are fetched on RxJava background threads, and
 * completion is reported through an optional Runnable.
 */
package com.vellaria.ad.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.velritia.collagemaker.Labels;

import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Throwing here blocks instances even when the constructor is reached through reflection.
     */
    private DeviceUtils() {
        throw new UnsupportedOperationException(Labels.decode("", ""));
    }

    /**
     * Masking with 0xFF maps a signed byte into 0..255, so byte -1 becomes "ff". A value below 16
     * gives a single digit from toHexString, so the decoded padding string is appended before it
     * to keep each byte at a fixed width.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hexBuilder.append(Labels.decode("", ""));
            }
            hexBuilder.append(hex);
        }
        // A fixed locale makes the upper-casing of the letters a to f independent of the device's
        // default locale.
        return hexBuilder.toString().toUpperCase(Locale.CHINA);
    }

    /**
     * Any exception is logged and turned into an empty string, so getFakeDeviceId simply leaves
     * this part out.
     */
    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.
                    getString(context.getContentResolver(), Labels.decode("", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getBuildLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Maps the mobile country code read through reflection to a country ISO code.
     */
    @SuppressLint("PrivateApi")
    private static String getCDMACountryIso() {
        // This stays null when the lookup throws or the code matches no case, and
        // getDeviceCountryCode's two-character check then rejects it.
        String countryIso = null;
        try {
            // The method is invoked with the Class object as its receiver, which works only for a
            // static method. Any failure, such as a missing class or method, lands in the catch
            // below and the result stays null.
            Class<?> targetClass = Class.forName(Labels.decode("", ""));
            Method targetMethod = targetClass.getMethod(Labels.decode("", ""), String.class);
            String value = (String) targetMethod.invoke(targetClass, Labels.decode("", ""));
            // Only the first three characters are parsed, so "310260" gives 310. A value that is
            // shorter or not numeric throws, and the catch leaves null.
            int mcc = Integer.parseInt(value.substring(0, 3));
            switch (mcc) {
                case 232:
                    countryIso = Labels.decode("", "");
                    break;
                case 283:
                    countryIso = Labels.decode("", "");
                    break;
                case 414:
                    countryIso = Labels.decode("", "");
                    break;
                case 255:
                    countryIso = Labels.decode("", "");
                    break;
                case 330:
                    countryIso = Labels.decode("", "");
                    break;
                case 204:
                    countryIso = Labels.decode("", "");
                    break;
                case 262:
                    countryIso = Labels.decode("", "");
                    break;
                case 460:
                    countryIso = Labels.decode("", "");
                    break;
                case 450:
                    countryIso = Labels.decode("", "");
                    break;
                case 619:
                    countryIso = Labels.decode("", "");
                    break;
                case 434:
                    countryIso = Labels.decode("", "");
                    break;
                case 455:
                    countryIso = Labels.decode("", "");
                    break;
                case 247:
                    countryIso = Labels.decode("", "");
                    break;
                case 634:
                    countryIso = Labels.decode("", "");
                    break;
                // These four codes share one result.
                case 310:
                case 311:
                case 312:
                case 316:
                    countryIso = Labels.decode("", "");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return countryIso;
    }

    @SuppressWarnings("unused")
    public static String getCountryCodeDefaultEEA(Context context) {
        // Unlike getDeviceCountryCode, this never returns an empty string, because an empty result
        // is swapped for a fixed default.
        String countryIso = getDeviceCountryCode(context);
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Labels.decode("", "");
        }
        return countryIso;
    }

    @SuppressWarnings("unused")
    public static String getCountryCodeDefaultUS(Context context) {
        // The same as getCountryCodeDefaultEEA, but with a different fixed default.
        String countryIso = getDeviceCountryCode(context);
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Labels.decode("", "");
        }
        return countryIso;
    }

    /**
     * Each source is accepted only when it gives exactly two characters; otherwise the next one is
     * tried. The order is SIM, then the CDMA reflective lookup or the network ISO, then the first
     * configured locale.
     */
    public static String getDeviceCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Labels.decode("", ""));
        if (telephonyManager != null) {
            String countryIso = telephonyManager.getSimCountryIso();
            if (null != countryIso && 2 == countryIso.length()) {
                return countryIso;
            } else {
                // CDMA phones use the reflective MCC lookup, and all other phone types use the
                // network country ISO.
                countryIso = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ? getCDMACountryIso() : telephonyManager.getNetworkCountryIso();
                if (null != countryIso && 2 == countryIso.length()) {
                    return countryIso;
                }
            }
        }

        String country;
        // From N onward the configuration holds a locale list, so its first entry is read; older
        // versions have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        if (null != country && 2 == country.length()) {
            return country;
        }

        // When no source qualifies, the result is empty, never null.
        return "";
    }

    /**
     * A stored ID wins. Otherwise the sources are tried in order, and an empty result moves on to
     * the next one. getFakeDeviceId is the last source and falls back to a random UUID, so this
     * chain normally ends with a non-empty value.
     */
    public static String getDeviceId(Context context) {
        String deviceId = RecordId.getDeviceId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        deviceId = getGAID(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getIMEIDeviceId(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getFakeDeviceId(context);
            }
        }
        // The ID is lowercased before it is saved, so stored and returned IDs share one case, and
        // an empty value is never stored.
        if (!TextUtils.isEmpty(deviceId)) {
            deviceId = deviceId.toLowerCase();
            RecordId.saveDeviceId(context, deviceId);
        }
        return deviceId;
    }

    /**
     * @return uuid
     */
    private static String getDeviceUUID() {
        try {
            String prefix = Labels.decode("", "");
            // Each field contributes one digit, its length mod 10. A BRAND of "google" (length 6)
            // adds "6", so the same build fields always give the same string.
            String m_szDevIDShort = prefix +
                    Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                    Build.DEVICE.length() % 10 +
                    Build.HARDWARE.length() % 10 +
                    Build.ID.length() % 10 +
                    Build.MODEL.length() % 10 +
                    Build.PRODUCT.length() % 10 +
                    Build.SERIAL.length() % 10;
            // The hash of the digit string becomes the most significant 64 bits and the serial's
            // hash the least, so the UUID is fixed for a given build and serial.
            return new UUID(m_szDevIDShort.hashCode(),
                    Build.SERIAL.hashCode()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A stored value is returned as is. Otherwise the non-empty parts are joined with a decoded
     * separator, hashed and hex-encoded, and the result is saved so the next call returns it.
     */
    public static String getFakeDeviceId(Context context) {
        String deviceId = RecordId.getFakeDeviceId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        StringBuilder strBuff = new StringBuilder();
        String imeiString = getIMEI(context);
        String androidIdString = getAndroidId(context);
        String sysSerialString = getSERIAL();
        String uuidString = getDeviceUUID().replace(Labels.decode("", ""), "");

        if (imeiString != null && imeiString.length() > 0) {
            strBuff.append(imeiString);
            strBuff.append(Labels.decode("", ""));
        }
        if (androidIdString != null && androidIdString.length() > 0) {
            strBuff.append(androidIdString);
            strBuff.append(Labels.decode("", ""));
        }
        if (sysSerialString != null && sysSerialString.length() > 0) {
            strBuff.append(sysSerialString);
            strBuff.append(Labels.decode("", ""));
        }
        if (uuidString != null && uuidString.length() > 0) {
            strBuff.append(uuidString);
        }

        String fakeDeviceId = strBuff.toString();

        // When hashing fails, getHashByString gives an empty array, bytesToHex gives "", and the
        // raw joined string is kept instead.
        if (strBuff.length() > 0) {
            try {
                String hashHex = bytesToHex(getHashByString(strBuff.toString()));
                if (hashHex != null && hashHex.length() > 0) {
                    fakeDeviceId = hashHex;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A random UUID is used only when every part was empty. Because it is saved, later calls
        // still return the same value.
        if (TextUtils.isEmpty(fakeDeviceId)) {
            fakeDeviceId = UUID.randomUUID().toString()
                    .replace(Labels.decode("", ""), "");
        }

        RecordId.saveFakeDeviceId(context, fakeDeviceId);
        return fakeDeviceId;
    }

    /**
     * With no callback, this just starts a fetch when nothing is stored.
     */
    public static String getGAID(Context context) {
        return getGAID(context, null);
    }

    /**
     * Any failure, such as an unknown algorithm or charset, returns an empty array instead of
     * throwing.
     */
    private static byte[] getHashByString(String info) {
        try {
            MessageDigest digest = MessageDigest.getInstance(Labels.decode("", ""));
            digest.reset();
            digest.update(info.getBytes(Labels.decode("", "")));
            return digest.digest();
        } catch (Exception e) {
            return "".getBytes();
        }
    }

    @SuppressLint("HardwareIds")
    private static String getIMEI(Context context) {
        return "";
    }

    /**
     * From Q onward a Settings.Secure string is returned. Older versions get null, which
     * getDeviceId treats like an empty string.
     */
    public static String getIMEIDeviceId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            return Settings.Secure.getString(contentResolver, Labels.decode("", ""));
        } else {
            return null;
        }
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * If an IP is already stored, the callback runs at once on the caller's thread. Otherwise a
     * new thread reads the first line of the response, trims it and saves it when it is non-empty;
     * the callback then runs on that thread, after success or after an IOException.
     */
    public static void getPublicIPAddress(Runnable callback) {
        if (!TextUtils.isEmpty(RecordId.getPublicIp())) {
            if (null != callback) {
                callback.run();
            }
            return;
        }
        Schedulers.newThread().scheduleDirect(() -> {
            try {
                URL url = new URL(Labels.decode("", ""));
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        url.openStream()));
                String line = in.readLine();
                String ip = line == null ? null : line.trim();
                if (!TextUtils.isEmpty(ip)) {
                    RecordId.savePublicIp(ip);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (null != callback) {
                callback.run();
            }
        });
    }

    /**
     * Reading Build.SERIAL is wrapped so that a thrown exception yields an empty string, which
     * getFakeDeviceId skips.
     */
    private static String getSERIAL() {
        try {
            return Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressWarnings("unused")
    public static String getSystemLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Returns true when the build tags contain the decoded marker or any of three fixed paths
     * exists; otherwise false.
     */
    public static boolean isRooted() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains(Labels.decode("", ""))) {
            return true;
        }
        if (new File(Labels.decode("", "")
        ).exists() ||
                new File(Labels.decode("", "")
                ).exists() ||
                new File(Labels.decode("", "")
                ).exists()) {
            return true;
        }
        return false;
    }

    /**
     * A stored ID is returned at once, and the callback runs synchronously on the caller's thread.
     * Otherwise the lookup runs on an io thread, and the callback runs there when it finishes.
     */
    public static String getGAID(Context context, final Runnable callback) {
        String gaid = RecordId.getGAID(context);
        if (!TextUtils.isEmpty(gaid)) {
            if (null != callback) {
                callback.run();
            }
            return gaid;
        }

        // The one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        final String[] gaidArray = {""};

        Schedulers.io().scheduleDirect(() -> {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException e) {
                Labels.decode("", "");
                Labels.decode("", "");
            } catch (GooglePlayServicesNotAvailableException e) {
                Labels.decode("", "");
                Labels.decode("", "");
            } catch (Exception e) {
                Labels.decode("", "");
                new StringBuilder().append(Labels.decode("", ""))
                        .append(e.toString());
            }
            String id;
            if (adInfo != null) {
                id = adInfo.getId();
            } else {
                id = "";
            }
            String result = null;
            if (TextUtils.isEmpty(id) || !Labels.decode("", "").equals(id)) {
                result = id;
            }
            // Only a non-empty result is saved, so a failed lookup is tried again on the next
            // call.
            if (!TextUtils.isEmpty(result)) {
                RecordId.saveGaid(context, result);
            }
            gaidArray[0] = result;
            if (null != callback) {
                callback.run();
            }
        });

        return gaidArray[0];
    }
}
