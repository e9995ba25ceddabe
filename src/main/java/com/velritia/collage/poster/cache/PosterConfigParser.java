package com.velritia.collage.poster.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velritia.collage.model.EResType;
import com.velritia.collage.ui.poster.model.TDecorateInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.poster.model.TPhotoMaskInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.common.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads poster templates: the config.json of a template (its size, colours, images, photo masks
 * and decorations, by the field names of TPhotoComposeInfo). Bundled templates sit in the assets
 * under posters/<k>-<i>, where k * 1000 + i is their resId; a downloaded template zip is unpacked
 * into poster_<resId> in the poster store.
 */
public class PosterConfigParser {
    private static final String FOLDER_PREFIX = "poster_";

    /**
     * A bundled template: resId set, ASSET, folderName its asset folder. Null for empty or
     * unparsable JSON.
     */
    public static TPhotoComposeInfo parseComposeInfo(String json, int resId) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        TPhotoComposeInfo info;
        try {
            info = new Gson().fromJson(json, TPhotoComposeInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (info == null) {
            return null;
        }
        info.resId = resId;
        info.setResType(EResType.ASSET);
        info.folderName = String.format(Locale.US, "posters/%d-%d", resId / 1000, resId % 1000);
        // The photo count follows the masks when the config leaves it out.
        if (info.imageCount == 0 && info.photoMaskInfoArray != null) {
            info.imageCount = info.photoMaskInfoArray.size();
        }
        setImageFolder(info, info.folderName);
        return info;
    }

    /**
     * Tells each photo mask and decoration where the template's images lie: the asset folder of
     * a bundled template, the absolute unpacked folder of a downloaded one.
     */
    private static void setImageFolder(TPhotoComposeInfo info, String folder) {
        if (info.photoMaskInfoArray != null) {
            for (TPhotoMaskInfo mask : info.photoMaskInfoArray) {
                mask.folderName = folder;
            }
        }
        if (info.decorateInfoArray != null) {
            for (TDecorateInfo decorate : info.decorateInfoArray) {
                decorate.folderName = folder;
            }
        }
    }

    /**
     * A downloaded template zip with config.json at its top: unpacked into the poster store and
     * read from there (NETWORK). Null when the zip cannot be unpacked or holds no readable
     * config.
     */
    public static TPhotoComposeInfo parse(byte[] zipBytes, int resId) {
        if (zipBytes == null) {
            return null;
        }
        String root = PosterInfoManager.getInstance().getStore().getPath();
        String folderName = String.format(Locale.US, "%s%d", FOLDER_PREFIX, resId);
        String zipPath = root + "/" + folderName + ".zip";
        File zipFile = new File(zipPath);
        if (!ZipUtils.writeBytes(zipBytes, zipPath)) {
            return null;
        }
        try {
            ZipUtils.unzip(zipFile, root + "/" + folderName);
        } catch (IOException e) {
            DebugLog2.logMessage("poster unzip failed " + resId);
            return null;
        } finally {
            zipFile.delete();
        }

        TPhotoComposeInfo info = parseComposeInfo(AssetUtils.readTextFile(root + "/" + folderName + "/config.json"), resId);
        if (info != null) {
            info.setResType(EResType.NETWORK);
            info.folderName = folderName;
            setImageFolder(info, root + "/" + folderName);
        }
        return info;
    }
}
