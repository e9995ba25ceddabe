package com.velritia.collage.model;

import android.graphics.Point;

/**
 * Preset place of one photo in a free-style collage: its centre in the 306 x 306 design space of
 * ComposeFreeView, its rotation in radians and its scale.
 */
public class TPhotoFreeComposeLayoutInfo {
    public Point position;
    public float rotateRadius;
    public float scale;
}
