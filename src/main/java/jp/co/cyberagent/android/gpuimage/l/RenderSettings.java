package jp.co.cyberagent.android.gpuimage.l;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

/**
 * Settings of a render.RenderFilterGroup: which blend lays the overlay (a video frame) over the
 * picture, and the effect filters drawn before it.
 */
public class RenderSettings {

    public enum BlendType {
        BLEND_TYPE_SCREEN
    }

    // blend of the overlay
    public BlendType blendType;
    // the overlay texture is a SurfaceTexture's external (OES) texture, as decoded video frames are
    public boolean externalOverlay;
    // texture id of the overlay, -1 for none
    public int overlayTextureId = -1;
    // effect filters, drawn in order before the blend; null for none
    public List<BaseFilter> filters;
    // level of the effect filters
    public float filterLevel = 1.0f;
}
