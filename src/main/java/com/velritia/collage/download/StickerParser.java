package com.velritia.collage.download;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.common.JsonUtils;
import com.velritia.collage.util.common.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads the sticker catalogues and the files of downloaded stickers. A catalogue group lists its
 * stickers by resId and preview icon; the images themselves are the storage objects
 * stickers/<resId>_icon.png and stickers/<resId>_src.png. A downloaded sticker is kept in the
 * sticker store as sticker_res_<resId>/icon.png and src.png, the layout of the bundled stickers in
 * the assets.
 */
public class StickerParser {
    private static final String FOLDER_PREFIX = "sticker_res_";

    /**
     * Parses a list of groups (the home sticker config). Null for empty text; malformed JSON
     * throws. Every sticker comes out ONLINE, its catalogue icon kept as previewUrl and icon/src
     * pointing at its storage objects.
     */
    public static ArrayList<StickerCategoryInfo> parseCategories(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        ArrayList<StickerCategoryInfo> categories = new Gson().fromJson(json,
                new TypeToken<ArrayList<StickerCategoryInfo>>() {
                }.getType());
        if (categories != null) {
            for (StickerCategoryInfo category : categories) {
                if (category.items == null) {
                    category.items = new ArrayList<>();
                }
                for (StickerInfo info : category.items) {
                    info.previewUrl = info.icon;
                    info.icon = String.format(Locale.US, "stickers/%d_icon.png", info.resId);
                    info.src = String.format(Locale.US, "stickers/%d_src.png", info.resId);
                    info.setResType(EResType.ONLINE);
                }
            }
        }
        return categories;
    }

    /**
     * Parses one tab of sticker_json.json: typeId, the names and typeArray, a list of groups in
     * the form parseCategories reads.
     */
    public static StickerTypeInfo parseType(JSONObject typeObj) {
        StickerTypeInfo typeInfo = new StickerTypeInfo();
        typeInfo.typeId = JsonUtils.getInt(typeObj, "typeId");
        typeInfo.typeNameEN = JsonUtils.getString(typeObj, "typeNameEN");
        typeInfo.typeNameCN = JsonUtils.getString(typeObj, "typeNameCN");
        typeInfo.typeNameZH = JsonUtils.getString(typeObj, "typeNameZH");
        ArrayList<StickerCategoryInfo> categories = parseCategories(JsonUtils.getJsonArray(typeObj, "typeArray").toString());
        typeInfo.typeArray = categories != null ? categories : new ArrayList<StickerCategoryInfo>();
        return typeInfo;
    }

    /**
     * Writes one downloaded image of a sticker into its folder in the sticker store.
     */
    public static boolean saveImage(byte[] bytes, int resId, String name) {
        if (bytes == null || resId <= 0) {
            return false;
        }
        String folder = StickerManager.getInstance().getStorage().getPath() + "/" + FOLDER_PREFIX + resId;
        if (!AssetUtils.createDirectory(folder)) {
            return false;
        }
        DebugLog2.logMessage("save sticker image " + folder + "/" + name);
        return ZipUtils.writeBytes(bytes, folder + "/" + name);
    }

    /**
     * The sticker as downloaded into the sticker store; see loadStickerInfo.
     */
    public static StickerInfo buildSticker(int resId) {
        return loadStickerInfo(StickerManager.getInstance().getStorage().getPath(), resId);
    }

    /**
     * Reads a sticker from dir/sticker_res_<resId>. When both icon.png and src.png are there it
     * comes out NETWORK with their absolute paths; otherwise it keeps only its resId and stays
     * ONLINE with no icon or src.
     */
    public static StickerInfo loadStickerInfo(String dir, int resId) {
        StickerInfo info = new StickerInfo();
        info.resId = resId;
        String folderName = FOLDER_PREFIX + resId;
        File icon = new File(dir + "/" + folderName + "/icon.png");
        File src = new File(dir + "/" + folderName + "/src.png");
        if (resId > 0 && icon.isFile() && src.isFile()) {
            info.folderName = folderName;
            info.icon = icon.getAbsolutePath();
            info.src = src.getAbsolutePath();
            info.setResType(EResType.NETWORK);
        }
        return info;
    }
}
