package com.velritia.collage.view.compose;

import com.velritia.collage.view.compose.framebg.FrameBackground;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;

/**
 * Makes the frame a grid collage starts in (CollageModuleFragment): the frame takes the shape of
 * the compose type's first template for the photo count.
 */
public class CollageFactory {

    /**
     * composeType is the ratio picked for the collage (ComposePhotoesActivity.currentComposeType);
     * with no template for the photo count the frame is square.
     */
    public static FrameBackground createFrameBackground(int composeType, int photoCount) {
        TPhotoCollageComposeInfo info = ComposeInfoHelper.findComposeInfo(composeType, photoCount);
        return new FrameBackground(info != null ? info.getAspectRatio() : 1.0f);
    }
}
