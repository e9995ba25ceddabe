/*
 * Parses sprite list JSON and installs downloaded sprite zips into the cache folder owned by
 * SpriteInfoManager. installSprite unpacks the bytes through unzipSprite. It then marks the info
 * as a network resource and sets its folder name and its front and back image names. The unzip
 * step writes a temporary .zip beside the target folder and deletes it only after a successful
 * extraction.
 */
package com.velritia.collage.segment.info;

import android.text.TextUtils;

import com.velritia.collage.model.EResType;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.common.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpriteFiles {

    public static ArrayList<SpriteInfo> parseSprites(String jsonString) {

        TextUtils.isEmpty(jsonString);
        return null;
    }

    /**
     * Returns null for a null or empty string and when parsing throws.
     */
    public static List<SpriteListInfo> parseSpriteListInfos(String jsonString) {

        List<SpriteListInfo> spriteList = null;
        try {

            if (!TextUtils.isEmpty(jsonString)) {

                spriteList = new GsonImplHelp().toList(jsonString, SpriteListInfo.class);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return spriteList;
    }

    /**
     * Returns null for null arguments or when unpacking fails. Otherwise it returns the same
     * instance, updated.
     */
    public static SpriteInfo installSprite(byte[] bytes, SpriteInfo spriteInfo) {

        if (bytes == null || spriteInfo == null) {

            return null;
        }

        // Unpacks to "<cache>/sprite_<resId>" before any field is changed, so a failed unzip
        // leaves spriteInfo untouched.
        boolean bResult = unzipSprite(bytes, spriteInfo.resId);
        if (bResult) {

            ResourceCache cache = SpriteInfoManager.getInstance().getCache();
            String spriteDir = cache.getPath();
            String folderName = String.format(Locale.US, "sprite_%d", spriteInfo.resId);

            spriteInfo.setResType(EResType.NETWORK);
            // Front and back are bare file names with no folder, built from the last two decimal
            // digits of resId. For example, resId 1205 gives "5_b.png" and "5_a.png", and resId
            // 1230 gives "30_b.png". folderName records the folder they sit in.
            String front = String.format(Locale.US, "%d_b.png",  spriteInfo.resId % 100);
            DebugLog2.logMessage("frontPath = " + front);
            spriteInfo.setFrontPath(front);
            spriteInfo.setBackPath(String.format(Locale.US, "%d_a.png", spriteInfo.resId % 100));
            spriteInfo.folderName = folderName;
        }

        return bResult ? spriteInfo : null;
    }

    /**
     * Same steps as DripFiles.unzipDrip, except the directory comes from SpriteInfoManager's cache
     * and the name is "sprite_<resId>". For resId 1205 it writes "<cache>/sprite_1205.zip" and
     * extracts into "<cache>/sprite_1205".
     */
    private static boolean unzipSprite(byte[] bytes, int resId) {

        ResourceCache cache = SpriteInfoManager.getInstance().getCache();
        String spriteDir = cache.getPath();
        boolean isSuccess = false;
        String folderName = String.format(Locale.US, "sprite_%d", resId);
        String folder = spriteDir + "/" + folderName + ".zip";
        String unzip_folder = spriteDir + "/" + folderName;
        DebugLog2.logMessage("folder = " + folder);
        File sprite_unzip = new File(folder);
        if (!sprite_unzip.exists()) {

            try {

                // If creating the empty file throws, false is returned and nothing is written.
                sprite_unzip.createNewFile();

            } catch (IOException e) {

                e.printStackTrace();
                return isSuccess;
            }
        }

        isSuccess = ZipUtils.writeBytes(bytes, folder);
        if (isSuccess) {

            boolean bUnzip = true;
            try {

                ZipUtils.unzip(sprite_unzip, unzip_folder);

            } catch (Exception e) {

                bUnzip = false;
            }

            // The zip is kept when extraction throws, and false is returned.
            if (bUnzip && sprite_unzip.exists()) {

                sprite_unzip.delete();
            }
            isSuccess = bUnzip;
        }

        return isSuccess;
    }
}
