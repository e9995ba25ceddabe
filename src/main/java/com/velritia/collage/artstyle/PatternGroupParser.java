/*
 * Turns remote pattern-group data into PatternGroupInfo objects. parseGroups maps a JSON list of
 * generic group records onto groups. prepareGroup writes a downloaded zip into the
 * BackgroundGridsManager archive folder, extracts it, and points the group and its items at the
 * extracted folder.
 */
package com.velritia.collage.artstyle;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PatternGroupParser {
    public static PatternGroupInfo prepareGroup(byte[] data, PatternGroupInfo groupInfo) {
        if ( data == null ) { return null; }
        if ( groupInfo == null ) { return null; }

        // On success the files sit in <archive>/pattern_<resId>; for resId 12 that is pattern_12,
        // with the icon name 12_icon.jpg. The group's resource fields change only when unpacking
        // succeeded.
        boolean res = unpackZip(data, groupInfo.resId);
        if ( res ) {
            final String folderName = String.format(Locale.US, "pattern_%d", groupInfo.resId);
            groupInfo.setResType(EResType.NETWORK);
            groupInfo.setIcon(String.format(Locale.US, "%d_icon.jpg", groupInfo.resId));
            groupInfo.folderName = folderName;

            if (groupInfo.getBgInfos() != null) {
                // Every item is given the group's folder name and the NETWORK type.
                for ( PatternInfo info : groupInfo.getBgInfos() ) {
                    info.setResType(EResType.NETWORK);
                    info.folderName = folderName;
                }
            }
        }

        return groupInfo;
    }

    public static List<PatternGroupInfo> parseGroups(String arsJson) {
        if ( TextUtils.isEmpty(arsJson) ) {
            return null;
        }

        List<PatternGroupInfo> groups = new ArrayList<>();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson builds
        // PatternInfo items instead of plain maps.
        List<GroupBaseInfo<PatternInfo>> groupBaseInfoList = gson.fromJson(arsJson,
                new TypeToken<List<GroupBaseInfo<PatternInfo>>>(){}.getType());
        for ( GroupBaseInfo<PatternInfo> g : groupBaseInfoList ) {
            PatternGroupInfo group = new PatternGroupInfo();
            group.zipUrl = g.zipUrl;
            group.isVip = g.isVip;
            group.icon = g.icon;
            // The field names differ between the two models: groupName becomes name, groupId
            // becomes resId and groupIcon becomes previewUrl. The items list is assigned as it is.
            group.name = g.groupName;
            group.resId = g.groupId;
            group.previewUrl = g.groupIcon;
            group.setBgInfos(g.items);
            groups.add(group);
        }

        return groups;
    }

    private static boolean unpackZip(byte[] zipData, int rid) {
        boolean res = false;
        String rootFolder = BackgroundGridsManager.getInstance().getArchive().getPath();
        final String folderName = String.format(Locale.US, "pattern_%d", rid);
        final String zipPath = rootFolder + "/" + folderName + ".zip";
        final String unzipDir = rootFolder + "/" + folderName;

        DebugLog2.logMessage("folder = " + zipPath);

        File zipFile = new File(zipPath);
        // The file is created only when it is absent, and a failure to create it ends the method
        // with false.
        if ( !zipFile.exists() ) {
            try {
                zipFile.createNewFile();
            } catch ( IOException e ) {
                e.printStackTrace();
                return false;
            }
        }
        res = ZipUtils.writeBytes(zipData, zipPath);
        // The zip is deleted only after a successful extraction; if unzip throws, the file stays
        // and the method returns false.
        if ( res ) { // unzip
            try {
                ZipUtils.unzip(zipFile, unzipDir);
            } catch ( Exception ex ) {
                res = false;
            }
            // remove zip
            if ( res && zipFile.exists() ) {
                zipFile.delete();
            }
        }

        return res;
    }
}
