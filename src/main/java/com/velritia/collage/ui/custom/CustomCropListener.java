package com.velritia.collage.ui.custom;

import com.velritia.collage.ui.common.BaseEditPhotoFragment;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;

/**
 * How a tool of the BaseEditPhotoFragment editor stack (adjust, crop, relayout, text) hands its
 * saved result back to the editor that opened it (EditMultipleFragment): the sender and what it
 * made.
 */
public interface CustomCropListener {

    void onChildResult(BaseEditPhotoFragment fragment, AdjustResult result);
}
