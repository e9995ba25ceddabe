package com.velritia.collage.ui.custom;

import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;

/**
 * How an editing screen (cut-out, drip, sprite, filter, crop, ...) hands its result back to the
 * screen that opened it: the sender and what it made.
 */
public interface FilterSelectListener {

    void onFilterSelected(BaseImageFragment fragment, AdjustResult result);
}
