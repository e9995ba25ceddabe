/*
 * Parses JSON lists of drip entries and installs downloaded drip zips on disk. installDrip and
 * installBgDrip pick a folder under the matching DripManager store and pass the bytes to
 * unzipDrip. On success they fill in the info's resource type, folder name and image path.
 * unzipDrip writes the bytes to a .zip beside the target folder, extracts it, and removes the zip
 * only when extraction succeeded.
 */
package com.velritia.collage.segment.info;

import android.text.TextUtils;

import com.velritia.collage.model.EResType;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DripFiles {

    /**
     * Returns null for a null or empty string and when parsing throws, so callers must check for
     * null rather than an empty list.
     */
    public static List<DripListInfo> parseListInfos(String jsonString) {

        List<DripListInfo> dripListInfos = null;
        try {

            if (!TextUtils.isEmpty(jsonString)) {

                dripListInfos = new GsonImplHelp().toList(jsonString, DripListInfo.class);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return dripListInfos;
    }

    /**
     * Same rules as parseListInfos, for background list entries.
     */
    public static List<DripBgListInfo> parseBgListInfos(String jsonString) {

        List<DripBgListInfo> dripBgListInfos = null;
        try {

            if (!TextUtils.isEmpty(jsonString)) {

                dripBgListInfos = new GsonImplHelp().toList(jsonString, DripBgListInfo.class);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return dripBgListInfos;
    }

    /**
     * Returns null for null arguments or when unpacking fails. Otherwise it returns the same
     * instance, with resType, folderName and path set. For resId 7 the files land in
     * "<store>/drip_bg_7/", and the path ends in "drip_bg_7/drip_bg.webp".
     */
    public static DripBgInfo installBgDrip(byte[] bytes, DripBgInfo dripBgInfo) {

        if (bytes == null || dripBgInfo == null) {

            return null;
        }

        String bgDripDir = DripManager.getInstance().getBgDripStore().getPath();
        String folderName = String.format(Locale.US, "drip_bg_%d", dripBgInfo.resId);
        boolean bResult = unzipDrip(bytes, bgDripDir, folderName);
        if (bResult) {

            dripBgInfo.setResType(EResType.NETWORK);
            dripBgInfo.folderName = folderName;
            dripBgInfo.setDripBgPath(bgDripDir + "/" + folderName + "/drip_bg.webp");
        }

        return bResult ? dripBgInfo : null;
    }

    /**
     * Same contract as installBgDrip, but using DripManager's drip store. For resId 12 the files
     * land in "<store>/drip_12/" and the path ends in "drip_12/drip.webp".
     */
    public static DripInfo installDrip(byte[] bytes, DripInfo dripInfo) {

        if (bytes == null || dripInfo == null) {

            return null;
        }

        String dripDir = DripManager.getInstance().getDripStore().getPath();
        String folderName = String.format(Locale.US, "drip_%d", dripInfo.resId);
        boolean bResult = unzipDrip(bytes, dripDir, folderName);
        if (bResult) {

            dripInfo.setResType(EResType.NETWORK);
            dripInfo.folderName = folderName;
            dripInfo.setDripPath(dripDir + "/" + folderName + "/drip.webp");
        }

        return bResult ? dripInfo : null;
    }

    /**
     * Returns true only when the bytes were both written and unzipped. For dir "/d" and fileName
     * "drip_12" it writes "/d/drip_12.zip" and extracts into "/d/drip_12".
     */
    private static boolean unzipDrip(byte[] bytes, String dir, String fileName) {

        boolean isSuccess = false;
        String folder = dir + "/" + fileName + ".zip";
        String unzip_folder = dir + "/" + fileName;
        DebugLog2.logMessage("folder = " + folder);
        File sprite_unzip = new File(folder);
        // The empty file is created first. If that throws, the method returns false before writing
        // anything.
        if (!sprite_unzip.exists()) {

            try {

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

                // Any exception from unzip counts as failure.
                ZipUtils.unzip(sprite_unzip, unzip_folder);

            } catch (Exception e) {

                bUnzip = false;
            }

            // On a failed unzip the .zip stays on disk and false is returned.
            if (bUnzip && sprite_unzip.exists()) {

                sprite_unzip.delete();
            }
            isSuccess = bUnzip;
        }

        return isSuccess;
    }
}
