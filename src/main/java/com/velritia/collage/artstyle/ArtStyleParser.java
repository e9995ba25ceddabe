/*
 * Turns the art style JSON into ArtStyleInfo objects and installs a downloaded style zip into the
 * cache owned by ArtStyleConfig. parseStyleList derives every path from resId and dlUrl.
 * attachZipData writes the zip, unpacks it into an art_<resId> folder and sets folderName to
 * match, so that ArtStyleConfig.isDownloaded can find the model file.
 */
package com.velritia.collage.artstyle;

import android.text.TextUtils;

import com.velritia.collage.model.ArtStyleInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.common.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtStyleParser {
    /**
     * Returns null when data or styleInfo is null, or when saving or extraction failed. Otherwise
     * it returns the same styleInfo.
     */
    public static ArtStyleInfo attachZipData(byte[] data, ArtStyleInfo styleInfo) {
        if (data == null || styleInfo == null) {
            return null;
        }
        boolean bSuccess = saveZipAndExtract(data, styleInfo.resId);
        if (bSuccess) {
            // This is the same art_<resId> name that saveZipAndExtract extracted into.
            styleInfo.folderName = String.format(Locale.US, "art_%d", styleInfo.resId);
        }
        return bSuccess ? styleInfo : null;
    }

    public static List<ArtStyleInfo> parseStyleList(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        List<ArtStyleInfo> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(content);
            // resId, iconUrl and dlUrl are required: a missing key or a malformed item throws,
            // which ends the loop and returns the items already parsed.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jItem = jsonArray.getJSONObject(i);
                ArtStyleInfo item = new ArtStyleInfo();

                item.resId = jItem.getInt("resId");
                item.icon = jItem.getString("iconUrl");

                item.zipUrl = jItem.getString("dlUrl");
                // Every "zip" in the URL becomes "bin", so "style3.zip" gives "style3.bin", the
                // model file expected inside the extracted folder.
                item.modelPath = item.zipUrl.replace("zip", "bin");

                String assetRoot = "file:///android_asset";
                String assetFolder = assetRoot + "/art";
                // paramPath points at one shared bundled asset, the same for every style.
                item.paramPath = assetFolder + "/common_param.bin";
                item.folderName = String.format(Locale.US, "art_%d", item.resId);

                // isVip and needReviewing are optional and keep ArtStyleInfo's defaults when
                // absent.
                if (jItem.has("isVip")) {
                    item.isVip = jItem.getBoolean("isVip");
                }

                if (jItem.has("needReviewing")) {
                    item.needReviewing = jItem.getBoolean("needReviewing");
                }

                list.add(item);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return list;
    }

    private static boolean saveZipAndExtract(byte[] zipByts, int rid) {
        ResourceCache cache = ArtStyleConfig.getInstance().getCache();
        String folderName = String.format(Locale.US, "art_%d", rid);
        // For rid 7 the zip is written to <cache>/art_7.zip and unpacked into <cache>/art_7.
        String name = cache.getPath() + "/" + folderName + ".zip";
        String folder = cache.getPath() + "/" + folderName;
        DebugLog2.logMessage("folder = " + name);
        File file = new File(name);
        // If the file cannot be created, the method returns false before any bytes are written.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        boolean bRet = ZipUtils.writeBytes(zipByts, name);
        if (bRet) {
            boolean bExtract = true;
            try {
                ZipUtils.unzip(file, folder);
            } catch (Exception exception) {
                bExtract = false;
            }

            // the downloaded zip is only removed once it has been extracted
            if (bExtract) {
                if (file.exists()) {
                    file.delete();
                }
            }
            // The result becomes the extraction outcome, while a failed write skips extraction and
            // returns false.
            bRet = bExtract;
        }
        return bRet;
    }
}
