/*
 * Describes a picture-in-picture frame made of a foreground image, a mask image, a mask rectangle
 * and a reference size that defaults to 612 by 612. Bundled items resolve paths as assets, while
 * downloaded ones resolve them under the PIP storage root plus folderName. When the mask frame is
 * missing, getMaskFrame logs it, tries to reload it from the item's config.json, and otherwise
 * falls back to the whole reference area. getMaskBitmap then uses that frame to size a plain white
 * mask when no mask image loads.
 */
package com.velritia.collage.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.velritia.collage.analytics.Analytics;

import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.pip.PipResourceManager;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.common.JsonUtils;

import org.json.JSONObject;

public class PIPResInfo extends BaseResInfo {
    public String fgPath;
    public String maskPath;
    /**
     * Mask rectangle; a null value is filled lazily by getMaskFrame.
     */
    public Rect maskFrame;
    public Point infoSize;

    public static PIPResInfo buildNetworkPIPResInfo(int resId, String name, String thumb, String fgPath, String maskPath, String folderName, Rect frame) {
        return buildPIPResInfo(resId, name, thumb, fgPath, maskPath, folderName, frame, EResType.NETWORK);
    }

    public static PIPResInfo buildAssetPIPResInfo(int resId, String name, String thumb, String fgPath, String maskPath, Rect frame) {
        // Asset items always use the folder name pipres.
        return buildPIPResInfo(resId, name, thumb, fgPath, maskPath, "pipres", frame, EResType.ASSET);
    }

    public static PIPResInfo buildPIPResInfo(int resId, String name, String thumb, String fgPath, String maskPath, String folderName, Rect frame, EResType resType) {
        PIPResInfo resInfo = new PIPResInfo();
        resInfo.resId = resId;
        resInfo.setName(name);
        resInfo.setIcon(thumb);
        resInfo.fgPath = fgPath;
        resInfo.maskPath = maskPath;
        resInfo.maskFrame = frame;
        resInfo.folderName = folderName;
        // Every builder-made item starts with a 612 by 612 reference size.
        resInfo.infoSize = new Point(612, 612);
        resInfo.setResType(resType);
        return resInfo;
    }

    /**
     * Only items with a positive resId and a folder are repaired. The frame object's left, top,
     * width and height become a Rect; for example, 10, 20, 100, 50 gives Rect(10, 20, 110, 70). A
     * url key replaces fgPath. Parse failures are printed and leave the fields as they were.
     */
    private void repairMaskFrame() {
        if (resId > 0 && !TextUtils.isEmpty(folderName)) {
            String getAllString = AssetUtils.readTextFile(PipResourceManager.getInstance().getStorage().getPath() + "/" + folderName + "/config.json");
            DebugLog2.logMessage("PIPResInfo folderName = " + folderName);

            try {
                JSONObject json = new JSONObject(getAllString);
                //解析frame参数
                if (json.has("frame")) {
                    JSONObject frame = JsonUtils.getJsonObject(json, "frame");
                    if (frame.has("left") && frame.has("top") && frame.has("width") && frame.has("height")) {
                        int left = JsonUtils.getInt(frame, "left");
                        int top = JsonUtils.getInt(frame, "top");
                        int width = JsonUtils.getInt(frame, "width");
                        int height = JsonUtils.getInt(frame, "height");
                        maskFrame = new Rect(left, top, left + width, top + height);
                    }
                    if (frame.has("url")) {
                        fgPath = JsonUtils.getString(frame, "url");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * NETWORK and every other non-asset type share the file branch. Without folderName, fgPath is
     * used exactly as given.
     */
    public Bitmap getFgBitmap() {
        if (resType == EResType.ASSET) {
            return BitmapUtils.loadAssetBitmap(fgPath);
        } else {
            String filePath = fgPath;
            if (!TextUtils.isEmpty(folderName)) {
                filePath = PipResourceManager.getInstance().getStorage().getPath() + "/" + folderName + "/" + fgPath;
            }
            return BitmapUtils.decodeBitmapFromPath(filePath);
        }
    }

    @Override
    public Bitmap getIconBitmap() {
        if (resType == EResType.ASSET) {
            return BitmapUtils.loadAssetBitmap(icon);
        } else {
            String filePath = icon;
            if (!TextUtils.isEmpty(folderName)) {
                filePath = PipResourceManager.getInstance().getStorage().getPath() + "/" + folderName + "/" + icon;
            }
            return BitmapUtils.decodeBitmapFromPath(filePath);
        }
    }

    /**
     * Builds the same path that getIconBitmap decodes, without loading it.
     */
    public String getIconPath() {
        if (resType == EResType.ASSET) {
            return icon;
        } else {
            String filePath = icon;
            if (!TextUtils.isEmpty(folderName)) {
                filePath = PipResourceManager.getInstance().getStorage().getPath() + "/" + folderName + "/" + icon;
            }
            return filePath;
        }
    }

    /**
     * A null size is reported to analytics and replaced with the 612 by 612 default, so this never
     * returns null.
     */
    public Point getInfoSize() {
        if (infoSize == null) {
            Analytics.logEvent("PIPError", "size_res_id", String.valueOf(resId));
            infoSize = new Point(612, 612);
        }

        return infoSize;
    }

    public Bitmap getMaskBitmap() {
        Bitmap mask = null;

        if (resType == EResType.ASSET) {
            mask = BitmapUtils.loadAssetBitmap(maskPath);
        } else {
            if (!TextUtils.isEmpty(folderName) && !TextUtils.isEmpty(maskPath)) {
                mask = BitmapUtils.decodeBitmapFromPath(PipResourceManager.getInstance().getStorage().getPath() + "/" + folderName + "/" + maskPath);
            }
        }

        // A blank white mask sized to the mask frame stands in when no mask image loads. Calling
        // getMaskFrame here may trigger its repair and its analytics event.
        if (mask == null) {
            mask = Bitmap.createBitmap(getMaskFrame().width(), getMaskFrame().height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            canvas.drawColor(Color.WHITE);
        }

        return mask;
    }

    public Rect getMaskFrame() {
        if (maskFrame == null) {
            Analytics.logEvent("PIPError", "frame_res_id", String.valueOf(resId));
            repairMaskFrame();
            if (maskFrame == null) {
                // Falls back to the full reference size, or to 612 by 612 if that is null too.
                maskFrame = new Rect(0, 0, infoSize == null ? 612 : infoSize.x, infoSize == null ? 612 : infoSize.y);
            }
        }
        return maskFrame;
    }

    @Override
    public boolean isVipLocked() {
        // The item also counts as unlocked once an ad unlock is recorded for this resId.
        return super.isVipLocked() && !AdUnlockManager.getInstance().isPipResAdUnlocked(resId);
    }
}
