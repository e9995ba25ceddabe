/*
 * Chains several filters as GPU render passes. onRenderSizeChanged() gives each filter a
 * framebuffer with a texture of its own, and draw() binds these in turn, feeding each pass's
 * texture to the next filter. Children are built in onInitFilter(), or at once when setFilters()
 * runs on a built group. setFilters() also rebuilds the framebuffers so their count keeps matching
 * the list. Nothing lands in the caller's framebuffer, which is bound again afterwards.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Filter group: draws its filters one after the other, each into a texture of its own that the
 * next one reads, so the result stays in the last filter's texture (getOutputTexture()) for the
 * caller to use. The first filter gets the caller's vertex and texture coordinates, the others read
 * the previous texture upright. Filter level and skin beauty set on the group go to every filter.
 */
public class GroupFilter extends BaseFilter {

    /**
     * Drawing order; frameBuffers and frameBufferTextures use the same index, one entry per
     * filter.
     */
    private final List<BaseFilter> filters = new ArrayList<>();
    /**
     * Null until the first onRenderSizeChanged() and after deleteFrameBuffers(); draw() does
     * nothing while this is null or its length differs from the filter count.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;
    /**
     * Kept so setFilters() can size newly added filters and draw() can set every pass's viewport.
     */
    private int outputWidth;
    private int outputHeight;

    private final FloatBuffer cubeBuffer;
    /**
     * GPUImage's normal rotation with the vertical flip set, given to every pass after the first
     * when it reads the previous pass's texture.
     */
    private final FloatBuffer uprightTextureBuffer;

    public GroupFilter() {
        super();
        cubeBuffer = floatBuffer(GPUImageRenderer.CUBE);
        uprightTextureBuffer = floatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    }

    /**
     * Replaces the filters, drawn in list order. With destroyOld the filters held so far are
     * destroyed; otherwise they stay with whoever made them. Filters added to a group that is
     * already built are built and sized at once.
     */
    public void setFilters(List<BaseFilter> filters, boolean destroyOld) {
        // Old filters are destroyed before the list is cleared, while the group still holds them.
        // onDestroyFilter() destroys whatever the list holds at that time, including filters
        // passed here with destroyOld false.
        if (destroyOld) {
            for (BaseFilter filter : this.filters) {
                filter.destroy();
            }
        }
        this.filters.clear();
        if (filters != null) {
            this.filters.addAll(filters);
        }
        // New filters take the group's current level and skin beauty, so a level set before the
        // swap is kept.
        for (BaseFilter filter : this.filters) {
            filter.setFilterLevel(intensity);
            filter.setSkinBeauty(skinBeauty);
        }
        if (programReady) {
            for (BaseFilter filter : this.filters) {
                filter.ifNeedInit();
            }
            // Rebuilding makes the framebuffer count match the new list; without it, draw() would
            // keep returning early. Before any size is known, this waits for the first
            // onRenderSizeChanged().
            if (outputWidth > 0 && outputHeight > 0) {
                onRenderSizeChanged(outputWidth, outputHeight);
            }
        }
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        // Children are built after the group's own program, so every child has its program before
        // the first draw.
        for (BaseFilter filter : filters) {
            filter.ifNeedInit();
        }
    }

    @Override
    public void setFilterLevel(float intensity) {
        super.setFilterLevel(intensity);
        for (BaseFilter filter : filters) {
            filter.setFilterLevel(intensity);
        }
    }

    @Override
    public void setSkinBeauty(boolean skinBeauty) {
        super.setSkinBeauty(skinBeauty);
        for (BaseFilter filter : filters) {
            filter.setSkinBeauty(skinBeauty);
        }
    }

    @Override
    public void onRenderSizeChanged(int width, int height) {
        super.onRenderSizeChanged(width, height);
        outputWidth = width;
        outputHeight = height;
        for (BaseFilter filter : filters) {
            filter.onRenderSizeChanged(width, height);
        }
        // Old framebuffers and textures are freed first so a resize does not leak GL objects. For
        // example, three filters give three framebuffer-texture pairs at the new size.
        deleteFrameBuffers();
        int count = filters.size();
        frameBuffers = new int[count];
        frameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, frameBuffers, i);
            GLES20.glGenTextures(1, frameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            // Null data only allocates storage; each pass clears its texture before drawing.
            // Linear filtering with edge clamping lets the next pass sample it without wrapping at
            // the borders.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Queued tasks run even on a draw that is then skipped.
        runPendingOnDrawTasks();
        if (!programReady || frameBuffers == null || frameBuffers.length != filters.size()) {
            return;
        }
        int[] previousFrameBuffer = new int[1];
        // The caller's framebuffer binding is saved here and restored at the end, because every
        // pass rebinds the framebuffer.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFrameBuffer, 0);
        int input = textureId;
        for (int i = 0; i < filters.size(); i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // With three filters: filter 0 reads textureId with the caller's coordinates into
            // texture 0, filter 1 reads texture 0 into texture 1, and filter 2 reads texture 1
            // into texture 2, which getOutputTexture() returns.
            if (i == 0) {
                filters.get(i).draw(input, cubeBuffer, textureBuffer);
            } else {
                filters.get(i).draw(input, this.cubeBuffer, uprightTextureBuffer);
            }
            input = frameBufferTextures[i];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffer[0]);
    }

    /**
     * The last filter's texture, or -1 before the group has a size or while it has no filters.
     */
    @Override
    public int getOutputTexture() {
        if (frameBufferTextures == null || frameBufferTextures.length == 0) {
            return -1;
        }
        return frameBufferTextures[frameBufferTextures.length - 1];
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        deleteFrameBuffers();
        for (BaseFilter filter : filters) {
            filter.destroy();
        }
    }

    private void deleteFrameBuffers() {
        if (frameBufferTextures != null) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A direct buffer in native byte order, 4 bytes per float, as GL reads it; position 0
        // makes reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
