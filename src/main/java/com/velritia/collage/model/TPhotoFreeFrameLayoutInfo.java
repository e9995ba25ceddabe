package com.velritia.collage.model;

import java.util.List;

/**
 * One preset arrangement of a free-style collage: a place for each photo, in photo order.
 */
public class TPhotoFreeFrameLayoutInfo {
    public List<TPhotoFreeComposeLayoutInfo> layoutInfos;
}
