package com.velritia.collage.view.compose.framebg;

import android.graphics.RectF;

import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid-collage template: one cell per photo, given in unit coordinates of the collage (0..1
 * across and down), with the gap and corner radius it starts with and the shape of the collage
 * (height over width). Cells listed in ovalFrames are cut to an oval, which only keeps its shape
 * on a square collage.
 */
public class TPhotoCollageComposeInfo extends BaseResInfo {
    /** Cells in photo order; cell i holds photo i. */
    public List<RectF> photoFrames = new ArrayList<>();
    /** Indexes of the cells drawn as an oval instead of a rectangle. */
    public List<Integer> ovalFrames = new ArrayList<>();
    /** Gap between the cells and around them, in dp. */
    public int gap;
    /** Corner radius of the cells, in dp. */
    public int radius;
    private float aspectRatio = 1.0f;

    public TPhotoCollageComposeInfo() {
        resType = EResType.ASSET;
    }

    /** Height over width of the collage; 4/3 is a 3:4 portrait collage. */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** The starting gap in pixels. */
    public int getDefaultGap() {
        return DensityUtil.dp2px(gap);
    }

    /** The starting corner radius in pixels. */
    public int getRoundRadius() {
        return DensityUtil.dp2px(radius);
    }

    public boolean hasMaskInfo() {
        return ovalFrames.size() > 0;
    }
}
