/*
 * Shows a bitmap through a focus-blur filter on an OpenGL ES 2.0 surface that is its own renderer
 * and redraws only on request. setImage must supply the bitmap before the surface is created,
 * because onSurfaceCreated uploads it as a texture and builds the filter from it. onSurfaceChanged
 * then sizes the filter and fits the image quad to the view. Touch input updates the filter's
 * centre, radius and angle and mirrors them on an optional FocusMaskBaseView overlay that shows
 * during touch and fades out after. saveImage sets a flag that the next onDrawFrame consumes by
 * rendering offscreen at bitmap size and passing the result to the OnImageSaveListener.
 */
package com.velritia.collage.ui.focus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.velritia.collage.util.DebugLog2;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class FocusBlurGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer{

    private final String TAG = "FocusBlurGLSurfaceView";
    /**
     * Means no texture has been uploaded yet; onDrawFrame draws nothing while textureId holds this
     * value.
     */
    public static final int NO_TEXTURE = -1;
    /**
     * A full-view quad in triangle-strip order; updateVertexCoords overwrites these values in
     * place to fit the image, and because the array is static the new values live on the class,
     * not the instance.
     */
    public static final float VERTEX_COORDS[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    public static final float TEXTURE_COORDS[] = {
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f
    };
    private int textureId = NO_TEXTURE;

    /**
     * Direct buffers in native byte order, as GL reads vertex data; each float takes 4 bytes.
     */
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;

    /**
     * Filled from GPUImage's CUBE and TEXTURE_NO_ROTATION arrays in the constructor and not
     * rewritten afterwards.
     */
    private final FloatBuffer vertexBuffer2;
    private final FloatBuffer textureBuffer2;

    /**
     * Notified at the end of onSurfaceChanged; public so another thread can wait on it until the
     * surface has been sized.
     */
    public final Object lock = new Object();

    private Bitmap bitmap;
    private FocusBlurFilter filter;
    private int blurType = 1;   // 1circle 2line
    private OnImageSaveListener imageSaveListener;
    /**
     * Set by saveImage or setNeedSaveImage and cleared by onDrawFrame before it captures, so one
     * request yields at most one capture.
     */
    private boolean needSaveImage = false;

    // touch
    private float blurScale = 0.3f;
    /**
     * In radians; rotation gestures subtract from it and the mask converts it to degrees.
     */
    private float blurAngle = (float) Math.PI / 2;  // 初始化竖直模式，和 gpuImage 模式一致
    private int viewWidth, viewHeight;
    private int imageWidth, imageHeight;

    // float view
    private FocusMaskBaseView maskView;

    //  gesture
    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;

    /**
     * centerRatioX and centerRatioY hold the committed blur centre as fractions of the view and
     * change only when a single-finger drag ends; touchStartX and touchStartY hold the pixel
     * position of the finger-down point, despite their 0.5 starting values.
     */
    private float focusRatio = 0.5f;
    private float centerRatioX = 0.5f;
    private float centerRatioY = 0.5f;
    private float touchStartX = 0.5f;
    private float touchStartY = 0.5f;
    private AlphaAnimation fadeAnimation;

    /**
     * onImageSaved is called on the GL thread from onDrawFrame, not on the UI thread.
     */
    public interface OnImageSaveListener {
        void onImageSaved(Bitmap bitmap);
    }

    public FocusBlurGLSurfaceView(Context context) {
        super(context);

        // Requests a GLES 2.0 context; this must come before setRenderer, which starts the GL
        // thread.
        setEGLContextClientVersion(2);

        setRenderer(this);
        // With on-demand rendering, every state change below calls requestRender or the screen
        // keeps the old frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);   // 无变化不刷新
        setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);

        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS).position(0);

        textureBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TEXTURE_COORDS).position(0);

        vertexBuffer2 = ByteBuffer.allocateDirect(GPUImageRenderer.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        vertexBuffer2.put(GPUImageRenderer.CUBE).position(0);
        textureBuffer2 = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer2.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        // Queues a first frame; it shows only the clear colour until a texture exists.
        requestRender();

        setupGestureDetectors();
    }

    /**
     * Fits the bitmap inside the view by shrinking the quad along one axis. For a 2000×1000 bitmap
     * in a 1000×1000 view, 2 > 1, so realHeightRatio = 1000·1000/2000 = 500, then 500/1000 = 0.5,
     * giving y from −0.5 to 0.5 at full width. A 1000×2000 bitmap instead gives x from −0.5 to 0.5
     * at full height.
     */
    private void updateVertexCoords(float screenRatioW, float screenRatioH) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width / (float) height > screenRatioW / screenRatioH) {
            float realHeightRatio = height * screenRatioW / (float) width;
            realHeightRatio = realHeightRatio / screenRatioH;
            VERTEX_COORDS[0] = -1.0f;
            VERTEX_COORDS[1] = -realHeightRatio;
            VERTEX_COORDS[2] = 1.0f;
            VERTEX_COORDS[3] = -realHeightRatio;
            VERTEX_COORDS[4] = -1.0f;
            VERTEX_COORDS[5] = realHeightRatio;
            VERTEX_COORDS[6] = 1.0f;
            VERTEX_COORDS[7] = realHeightRatio;
        } else {
            float realWidthRatio = width * screenRatioH / (float) height;
            realWidthRatio = realWidthRatio / screenRatioW;
            VERTEX_COORDS[0] = -realWidthRatio;
            VERTEX_COORDS[1] = -1.0f;
            VERTEX_COORDS[2] = realWidthRatio;
            VERTEX_COORDS[3] = -1.0f;
            VERTEX_COORDS[4] = -realWidthRatio;
            VERTEX_COORDS[5] = 1.0f;
            VERTEX_COORDS[6] = realWidthRatio;
            VERTEX_COORDS[7] = 1.0f;
        }
        // clear resets position and limit so the eight values are written from index 0 again, and
        // position(0) rewinds the buffer for GL to read.
        vertexBuffer.clear();
        vertexBuffer.put(VERTEX_COORDS).position(0);
    }
    private void setMaskAngle(float angle) {
        if (maskView != null) {
            maskView.setAngle(angle);
            maskView.invalidate();
        }
    }
    private void setMaskRadius(float radiusRadio) {
        if (maskView != null) {
            maskView.setRadiusRatio(radiusRadio);
            maskView.invalidate();
        }
    }

    /**
     * Name 0 is GL's reserved "no texture", so there is nothing to delete.
     */
    private void deleteTexture(int textureId) {
        if (textureId == 0) {
            return ;
        }
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
    }

    /**
     * Draws the filtered image at bitmap resolution into a texture-backed framebuffer instead of
     * the screen, reads the pixels back and hands them to the listener. It needs the current GL
     * context, so it runs only from onDrawFrame.
     */
    private void captureFilteredImage() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 离线渲染缓冲区
        int[] framebuffers = new int[1];
        // 离线渲染对应的纹理
        int[] textures = new int[1];
        //生成离屏渲染缓冲区
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        //生成离屏渲染对应的纹理
        GLES20.glGenTextures(1, textures, 0);
        //绑定纹理，并且为纹理设置相应参数
        //绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        //为bitmap设置环绕方式
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        //为bitmap设置环绕方式
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        //设置放大过滤为线性插值
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        //设置缩小过滤为线性插值
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        //纹理格式为GLES20.GL_RGBA,传入null，作用是为纹理分配内存空间
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        //绑定帧缓存
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        //设置颜色附着到同一个ID的纹理
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[0], 0);
        //判断上一步绑定纹理是否成功, 说白了，就判断能不能往framebuffer里画
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            // On an incomplete framebuffer the capture is dropped without calling the listener,
            // after unbinding and deleting the new objects and restoring the on-screen viewport.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            GLES20.glDeleteTextures(1, textures, 0);
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            return;
        }
        //清除画面
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        //绘制
        GLES20.glViewport(0, 0, width, height);
        // Drawn with the viewport set to the bitmap's size, so the output has exactly width ×
        // height pixels.
        filter.draw(textureId, textureBuffer, vertexBuffer2);

        // One int holds one RGBA pixel; a 1000×800 bitmap needs 800,000 ints, about 3.2 MB on the
        // Java heap.
        IntBuffer mEglImgBuffer = IntBuffer.allocate(width * height);
        mEglImgBuffer.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mEglImgBuffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // glReadPixels advanced the buffer's position; rewinding lets copyPixelsFromBuffer start
        // at the first pixel.
        mEglImgBuffer.rewind();
        bitmap.copyPixelsFromBuffer(mEglImgBuffer);
        if (imageSaveListener != null) {
            imageSaveListener.onImageSaved(bitmap);
        }
        GLES20.glDeleteFramebuffers(1, framebuffers, 0);
        GLES20.glDeleteTextures(1, textures, 0);
        // Restores the view-sized viewport so the next on-screen frame is not drawn at bitmap
        // size.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    /**
     * The mask fades out and is hidden when the animation ends. The fade animation object is created only on the first call and
     * kept in fadeAnimation.
     */
    private void hideMaskWithFade() {
        if (maskView != null) {
            if (fadeAnimation == null) {
                fadeAnimation = new AlphaAnimation(1, 0);
                fadeAnimation.setDuration(300);
                // Fill-after keeps the mask at alpha 0 once the fade ends, until showMask clears
                // the animation.
                fadeAnimation.setFillAfter(true);

                // 设置动画状态变化的监听
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 动画结束时 设置 view 不可见
                        if (maskView.getAnimation() == animation) {
                            // Hides only if this fade is still attached to the mask; showMask
                            // calls clearAnimation, so a touch arriving mid-fade detaches it and
                            // the mask stays visible.
                            maskView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            // The same animation object is restarted on every call.
            maskView.startAnimation(fadeAnimation);
        }
    }

    private void setMaskType(int type) {
        if (maskView != null) {
            maskView.setType(type);
            maskView.invalidate();
        }
    }

    /**
     * Builds a new filter from the current bitmap and stored touch state on each surface creation;
     * it runs on the GL thread from onSurfaceCreated, so the bitmap must already be set.
     */
    private void setupFilter() {
        // 初始化 filter
        filter = new FocusBlurFilter();
        filter.setSourceBitmap(bitmap);
        filter.setFilterLevel(focusRatio);

        filter.setFilterType(blurType);
        filter.setViewSize(bitmap.getWidth(), bitmap.getHeight());
        filter.setCircleBlur(blurScale, centerRatioX, centerRatioY);
        filter.setAngle(blurAngle);
        filter.ifNeedInit();

        // Reads the angle back after initialisation so blurAngle, which rotation subtracts from,
        // starts at whatever value the filter holds.
        blurAngle = filter.getAngle();
    }

    private void setupGestureDetectors() {
        // 缩放的监听器
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (filter == null) {
                    return true;
                }
                // Both branches amount to blurScale += factor − 1 per scale event: a factor of
                // 1.05 adds 0.05 and 0.9 subtracts 0.1.
                if (detector.getScaleFactor() > 1) {
                    blurScale += (detector.getScaleFactor() - 1) * 1f;
                } else {
                    blurScale -= (1 - detector.getScaleFactor()) * 1f;
                }
                filter.setRadius(blurScale);
                requestRender();
                setMaskRadius(blurScale);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Ends any single-finger drag, so that when one finger lifts, later single-pointer
                // moves do not drag the centre from the old touch-down point.
                touchMode = 0;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Reads the radius back from the filter when the pinch ends, so blurScale follows
                // the value the filter keeps.
                blurScale = filter.getRadius();
            }
        });

        // 旋转
        rotateDetector = new RotateGestureDetector(getContext(), new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public void onRotateEnd(RotateGestureDetector detector) {
                // Only line mode (type 2) has an angle, so rotation is applied only there.
                if (blurType == 2) {
                    blurAngle = filter.getAngle();
                }
            }

            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                DebugLog2.logMessage("onRotate:" + detector.getRotationDegreesDelta());
                if (blurType == 2) {
                    // The delta in degrees becomes radians and is subtracted; a delta of 18°
                    // changes the angle by −0.1π, about −0.314.
                    blurAngle -= (detector.getRotationDegreesDelta() / 180) * Math.PI;
                    filter.setAngle(blurAngle);
                    requestRender();
                    setMaskAngle(blurAngle);
                    return true;
                }
                return true;
            }

            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                touchMode = 0;
                if (blurType == 2) {
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Takes fractions of the view; the mask clamps them to 0..1 and converts them to pixels.
     */
    private void updateMaskCenter(float centerRatioX, float centerRatioY) {
        if (maskView != null) {
            maskView.setCenterRatio(centerRatioX, centerRatioY);
            maskView.invalidate();
        }
    }

    private void showMask() {
        if (maskView != null) {
            // Clearing a running fade first makes that fade's end check fail, so the mask is not
            // hidden after being shown again.
            if (maskView.getAnimation() != null) {
                maskView.clearAnimation();
            }
            maskView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing before the texture check means a frame without a texture shows the clear
        // colour.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        try {
            if (textureId == NO_TEXTURE) {
                return;
            }
            filter.draw(textureId, vertexBuffer, vertexBuffer2);
            if (needSaveImage) {
                //  保存
                needSaveImage = false;
                // Capture follows the on-screen draw in the same frame; the flag was cleared
                // first, so a capture that throws is not retried on later frames.
                captureFilteredImage();
            }
        } catch (Exception e) {
            // Exceptions are printed and the frame is left as far as it was drawn.
            e.printStackTrace();
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The view size is also used to turn drag distances into fractions and to restore the
        // viewport after a capture.
        viewWidth = width;
        viewHeight = height;

        // Only the ratio of these pixel sizes matters to updateVertexCoords.
        updateVertexCoords(width, height);
        GLES20.glViewport(0, 0, width, height);

        //  不能没有
        GLES20.glUseProgram(filter.getProgram());

        //   设置 filter 大小
        filter.onDisplaySizeChanged(width, height);
        // The filter exists here because onSurfaceCreated, which runs before onSurfaceChanged,
        // builds it.
        filter.onRenderSizeChanged(width, height);

        //  通知等待 surface 就绪的线程
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DebugLog2.logMessage("FocusBlurGLSurfaceView onSurfaceCreated");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Uploads the bitmap as a texture; after this onDrawFrame starts drawing. A recreated
        // surface uploads it again.
        textureId = OpenGlUtils.loadTexture(bitmap, textureId, false);

        // init filter
        setupFilter();
    }

    /**
     * 1 while a single-finger drag is active, 0 after the finger lifts or when a pinch or rotation
     * begins.
     */
    private int touchMode = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until the surface has built the filter, touches are consumed and ignored.
        if (filter == null) {
            return true;
        }

        if (event.getPointerCount() == 1) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = 1;
                    touchStartX = event.getX();
                    touchStartY = event.getY();

                    showMask();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1 && filter != null) {
                        // Drag distance as a fraction of the view, added to the committed centre;
                        // in a 1000 px wide view, moving 100 px right from centre 0.5 sets x to
                        // 0.6.
                        float moveRatioX = (event.getX() - touchStartX) / viewWidth;
                        float moveRatioY = (event.getY() - touchStartY) / viewHeight;
                        filter.setCenter(centerRatioX + moveRatioX, centerRatioY + moveRatioY);
                        updateMaskCenter(centerRatioX + moveRatioX, centerRatioY + moveRatioY);
                        requestRender();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    // Commits the centre the filter now holds as the base for the next drag.
                    centerRatioX = filter.getCenter().x;
                    centerRatioY = filter.getCenter().y;
                    hideMaskWithFade();
                    break;
            }

        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    showMask();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    hideMaskWithFade();
                    break;
            }
            // The detectors are fed only while more than one pointer is down.
            scaleDetector.onTouchEvent(event);
            rotateDetector.onTouchEvent(event);
        }
        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    public void setBlurSize(float size) {
        // Ignored until the surface has created the filter.
        if (filter == null) {
            return;
        }
        filter.setBlurSize(size);
        showMask();
        requestRender();
    }
    public void setBlurType(int type) {
        if (filter == null) {
            return;
        }
        // Type 1 is circle and 2 is line; the stored value also decides whether rotation gestures
        // apply.
        blurType = type;
        filter.setFilterType(type);
        requestRender();
        showMask();
        setMaskType(type);
    }
    public void setDelegate(OnImageSaveListener listener) {
        imageSaveListener = listener;
    }
    /**
     * A null or recycled bitmap is ignored and the previous one kept; this must be called before
     * the surface is created.
     */
    public void setImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        this.bitmap = bitmap;
        imageWidth = this.bitmap.getWidth();
        imageHeight = this.bitmap.getHeight();
    }
    /**
     * The view must be non-null. Type, angle and radius are pushed at once so the overlay matches
     * the filter; the centre is not, so the mask keeps its own until the first drag.
     */
    public void setMaskView(FocusMaskBaseView view) {
        maskView = view;
        maskView.setType(blurType);
        maskView.setAngle(blurAngle);
        maskView.setRadiusRatio(blurScale);
        maskView.invalidate();
    }
    public void setNeedSaveImage(boolean needSaveImage) {
        // Passing false cancels a pending capture but still requests a frame.
        this.needSaveImage = needSaveImage;
        requestRender();
    }
    public void saveImage() {
        this.needSaveImage = true;
        requestRender();
    }

}
