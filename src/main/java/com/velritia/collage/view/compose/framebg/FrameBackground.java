package com.velritia.collage.view.compose.framebg;

/**
 * Decorative frame drawn around a collage. The frame fixes the collage's shape, given as height
 * over width; the scale is the frame's thickness setting chosen with the frame slider.
 */
public class FrameBackground {

    private final float aspectRatio;
    private int scale;

    public FrameBackground(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Height over width of the framed collage; 0.75 is a 4:3 landscape frame.
     */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
