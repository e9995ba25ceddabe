/*
 * Static helpers that give the compose screen its defaults. findComposeInfo asks a new
 * ComposeInfoRepository for entries that match an index and a photo count. The other two helpers
 * return a white background pattern and index 0.
 */
package com.velritia.collage.view.compose;

import com.velritia.collage.data.compose.ComposeInfoRepository;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;

import java.util.List;

public class ComposeInfoHelper {

    public static TPhotoCollageComposeInfo findComposeInfo(int composeIndex, int photoCount){
        List<TPhotoCollageComposeInfo> composeInfoList = new ComposeInfoRepository().queryComposeInfos(composeIndex, photoCount);
        // Only the first match is used, and an empty result returns null, so callers must check
        // for null.
        if(composeInfoList.size() > 0){
            return composeInfoList.get(0);
        }

        return null;
    }

    public static PatternInfo getDefaultPattern(){
        BackgroundGridsManager bgManager = new BackgroundGridsManager();
        PatternInfo pattern = bgManager.createWhitePattern();
        return pattern;
    }

    /** 默认使用第1项 */
    public static int getDefaultIndex(){
        return 0;
    }
}
