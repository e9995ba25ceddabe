package com.velritia.collage.pip;

import android.graphics.Rect;

import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.common.JsonUtils;
import com.velritia.collage.util.common.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Unpacks a downloaded PIP frame zip into pip_<resId> in the PIP store and reads its config.json:
 * "icon" and "mask" name the thumbnail and the mask, and "frame" gives the photo window (left, top,
 * width, height) and, as "url", the foreground image, the keys PIPResInfo itself rereads.
 */
public class PipInfoParser {
    private static final String FOLDER_PREFIX = "pip_";

    /**
     * The frame as downloaded, NETWORK, keeping resId, name and the lock flags of resInfo. Null
     * when the zip cannot be unpacked or its config has no usable frame.
     */
    public static PIPResInfo parseBytes(byte[] bytes, PIPResInfo resInfo) {
        if (bytes == null || resInfo == null) {
            return null;
        }
        String root = PipResourceManager.getInstance().getStorage().getPath();
        String folderName = String.format(Locale.US, "%s%d", FOLDER_PREFIX, resInfo.resId);
        String zipPath = root + "/" + folderName + ".zip";
        File zipFile = new File(zipPath);
        if (!ZipUtils.writeBytes(bytes, zipPath)) {
            return null;
        }
        try {
            ZipUtils.unzip(zipFile, root + "/" + folderName);
        } catch (IOException e) {
            DebugLog2.logMessage("pip unzip failed " + resInfo.resId);
            return null;
        } finally {
            zipFile.delete();
        }

        try {
            JSONObject config = new JSONObject(AssetUtils.readTextFile(root + "/" + folderName + "/config.json"));
            JSONObject frame = JsonUtils.getJsonObject(config, "frame");
            int left = JsonUtils.getInt(frame, "left");
            int top = JsonUtils.getInt(frame, "top");
            Rect maskFrame = new Rect(left, top, left + JsonUtils.getInt(frame, "width"), top + JsonUtils.getInt(frame, "height"));
            if (maskFrame.isEmpty()) {
                return null;
            }
            PIPResInfo info = PIPResInfo.buildNetworkPIPResInfo(resInfo.resId, resInfo.name,
                    JsonUtils.getString(config, "icon"), JsonUtils.getString(frame, "url"),
                    JsonUtils.getString(config, "mask"), folderName, maskFrame);
            info.isVip = resInfo.isVip;
            info.needReviewing = resInfo.needReviewing;
            info.zipUrl = resInfo.zipUrl;
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
