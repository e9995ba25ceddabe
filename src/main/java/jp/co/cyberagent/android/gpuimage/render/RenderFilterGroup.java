/*
 * Chains an optional group filter and an optional blend filter, both built from RenderSettings in
 * onInitFilter. On each draw, the input texture passes through the group filter first; its output
 * texture, when positive, becomes the blend filter's input, and the blend filter also receives the
 * current opacity and overlay texture. getOutputTexture reports the last stage present.
 * onDisplaySizeChanged forwards new sizes to both stages, and onDestroyFilter releases them and
 * clears the cached size.
 */
package jp.co.cyberagent.android.gpuimage.render;

import android.content.Context;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.l.RenderSettings;
import jp.co.cyberagent.android.gpuimage.filter.GroupFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

public class RenderFilterGroup extends BaseFilter {

    private static final String TAG = "d";

    private GroupFilter groupFilter;

    private BlendFilter blendFilter;

    private Context context;

    private RenderSettings settings;
    private int outputWidth;
    private int outputHeight;

    /**
     * Percent handed to the blend filter on every draw; it stays 0 until setOpacity is called.
     */
    private int opacity = 0;

    public RenderFilterGroup() {
        // Both shaders pass through: the vertex shader copies position and texture coordinates,
        // and the fragment shader samples inputImageTexture unchanged.
        super("attribute highp vec4 position;\nattribute highp vec4 inputTextureCoordinate;\n \nvarying highp vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
    }

    /**
     * Context and settings are only read in onInitFilter; with the no-argument constructor
     * settings stays null, so neither stage is built and draw renders nothing extra.
     */
    public RenderFilterGroup(Context context, RenderSettings settings) {
        super("attribute highp vec4 position;\nattribute highp vec4 inputTextureCoordinate;\n \nvarying highp vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        this.context = context;
        this.settings = settings;
    }

    public void setOpacity(int percent) {
        this.opacity = percent;
    }

    @Override
    public void draw(final int textureId, final FloatBuffer cubeBuffer,
                  final FloatBuffer textureBuffer) {

        runPendingOnDrawTasks();
        // Nothing is drawn when programReady is false after runPendingOnDrawTasks().
        if (!programReady) {
            return;
        }

        // 纹理ID
        int effectTextureId = textureId;

        // 旋转
        int rotation = 180;

        // 滤镜
        if (groupFilter != null) {
            groupFilter.draw(effectTextureId, cubeBuffer, textureBuffer);
            // A positive getOutputTexture() means the group filter rendered to its own texture, so
            // blending reads that result with rotation 0 instead of the input with 180.
            if (groupFilter.getOutputTexture() > 0) {
                effectTextureId = groupFilter.getOutputTexture();
                rotation = 0;
            }
        }

        // 融合
        if (blendFilter != null) {
            // Opacity and settings.overlayTextureId are pushed on every draw, so setOpacity changes
            // apply to the next frame.
            blendFilter.setOpacity(opacity);

            if (settings != null) {
                blendFilter.setOverlayTexture(settings.overlayTextureId);
            }

            // With no positive group output, the blend filter reads the original textureId with
            // rotation 180.
            blendFilter.draw(effectTextureId, rotation);
            if (blendFilter.getOutputTexture() > 0) {
                // blend texture
                blendFilter.getOutputTexture();
            }

        }
    }

    @Override
    public int getOutputTexture() {

        // The blend stage takes priority because it runs last; with neither stage, -1 is returned.
        if (blendFilter != null) {
            return blendFilter.getOutputTexture();
        } else if (groupFilter != null) {
            return groupFilter.getOutputTexture();
        }

        return -1;
    }

    @Override
    public void onDestroyFilter() {
        // Both filters are released and nulled, so a later onInitFilter() builds fresh ones.
        super.onDestroyFilter();
        if (blendFilter != null) {
            blendFilter.destroy();
            blendFilter = null;
        }

        if (groupFilter != null) {
            groupFilter.destroy();
            groupFilter = null;
        }
        // Zeroing the cached size keeps the next onDisplaySizeChanged from being skipped by its
        // equality check after re-initialisation.
        this.outputWidth = 0;
        this.outputHeight = 0;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        if (settings != null) {

            // Any blend type other than screen gives null here, leaving blendFilter null so draw
            // skips blending and getOutputTexture falls back to the group filter.
            BlendFilter tex = FilterFactory.createFilter(settings.blendType);
            blendFilter = tex;
            if (tex != null) {
                tex.init(context);
                blendFilter.setExternalOverlay(settings.externalOverlay);
                blendFilter.setOverlayTexture(settings.overlayTextureId);
            }

            // The group filter is built only when settings.filters is set.
            if (settings.filters != null) {
                groupFilter = new GroupFilter();
                // ifNeedInit runs before setFilters and setFilterLevel, so the group is set up
                // before it is configured.
                groupFilter.ifNeedInit();
                groupFilter.setFilters(settings.filters, false);
                groupFilter.setSkinBeauty(false);
                groupFilter.setFilterLevel(settings.filterLevel);
            }

        }
    }

    @Override
    public void onFilterInitialized() {
        super.onFilterInitialized();
    }

    @Override
    public void onRenderSizeChanged(int width, int height) {
        super.onRenderSizeChanged(width, height);
    }

    @Override
    public void onDisplaySizeChanged(final int width, final int height) {
        super.onDisplaySizeChanged(width, height);
        // Repeated sizes are ignored, e.g. a second call with 1080x1920 returns here without
        // resizing either stage.
        if (width == this.outputWidth && height == this.outputHeight) {
            return;
        }
        this.outputWidth = width;
        this.outputHeight = height;

        // effect
        if (groupFilter != null) {
            // The group filter receives the display size through its onRenderSizeChanged.
            groupFilter.onRenderSizeChanged(width, height);
        }

        // blend
        if (blendFilter != null) {
            blendFilter.setOutputSize(width, height);
        }
    }
}
