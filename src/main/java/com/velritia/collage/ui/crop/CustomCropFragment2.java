/*
 * Runs an image crop screen: a source bitmap is fitted into a screen-sized area, with a crop view
 * and a mask laid over it, and it can be turned in 90-degree steps or mirrored before cropping.
 * Both setSourceBitmap and initViews feed the bitmap into updateCropLayout, which derives the
 * fitted rectangle, cropRect and displayScale, then calls applyRotation to set scale, the canvas
 * size and the image matrix. createCroppedBitmap later reads all of these fields. Button clicks go
 * through one debounced listener, and aspect-ratio picks from the action scroll view set the crop
 * view's ratio. The views must exist before updateCropLayout runs, because it touches cropView,
 * actionScrollView and maskView.
 */
package com.velritia.collage.ui.crop;

import com.velritia.collage.view.listener.OnItemSelectedListener;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.TImageButton;
import com.velritia.collagemaker.R;
import com.velritia.collagemaker.Labels;
import com.velritia.collage.util.DensityUtil;

public class CustomCropFragment2 extends BaseFragment implements OnItemSelectedListener {
    public static final String TAG = Labels.get("", "");
    
    /**
     * Only read in createCroppedBitmap, where the value 2 crops to the whole cropRect instead of
     * the crop view's rectangle.
     */
    private int cropMode = 0;
    
    private CustomCropActionScrollView actionScrollView;
    private FrameLayout imageArea;
    private CropMaskView maskView;
    private ImageView imageView;
    private CropImageView cropView;
    private FrameLayout rotateLayout;
    private FrameLayout cancelButton;
    private FrameLayout completeButton;
    private TImageButton rotateLeftButton;
    private TImageButton rotateRightButton;
    private TImageButton flipHorizontalButton;
    private TImageButton flipVerticalButton;
    /**
     * Replaced by a new bitmap after each rotation or flip, so later steps always work on the
     * latest orientation.
     */
    private Bitmap sourceBitmap ;
    private boolean rotated = false;

    /**
     * Factor from source pixels to view pixels, set by applyRotation so that the image covers the
     * rotated crop box.
     */
    private float scale = 1.0F;
    private float rotation = 0.0F;
    /**
     * Source width divided by cropRect width, used to turn view coordinates back into
     * source-resolution pixels.
     */
    private float displayScale = 1.0F;
    private Matrix imageMatrix ;

    /**
     * Set by applyRotation and zero until then; while either is zero, createCroppedBitmap returns
     * null.
     */
    private float canvasWidth = 0.0F;
    private float canvasHeight = 0.0F;
    private float viewWidth = 0.0F;
    private float viewHeight = 0.0F;
    
    /**
     * Fitted image area in view coordinates, truncated to whole pixels; it is null until
     * updateCropLayout has run.
     */
    private Rect cropRect;

    /**
     * Assigned only in newInstance; each use is null-checked, so a missing listener just drops the
     * result.
     */
    private CropCallback listener;
    public static int getLayoutId() {
        return R.layout.fragment_layout_custom_crop;
    }

    /**
     * Dispatches on view id. The ids must match those wired in initViews, or a click is ignored.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.btn_cancel) {
                onCancel();
            } else if (v.getId() == R.id.btn_complete) {
                onComplete();
            } else if (v.getId() == R.id.btn_rotate_left) {
                rotateImage(true);
            } else if(v.getId() == R.id.btn_rotate_right) {
                rotateImage(false);
            } else if(v.getId() == R.id.btn_fliph) {
                flipImage(true);
            } else if(v.getId() == R.id.btn_flipv) {
                flipImage(false);
            }
        }
    };

    private void onCancel () {
        if (listener != null) {
            listener.onCropFinished(null);
        }
    }

    /**
     * Type 0 negates x, a horizontal mirror, and type 1 negates y. No relayout happens here
     * because a mirror keeps the bitmap's width and height.
     */
    private void flipImage(boolean fliph) {
        Bitmap bmp = applyFlip(sourceBitmap, fliph ? 0 : 1);
        if (bmp != sourceBitmap) {
            sourceBitmap = bmp;
            imageView.setImageBitmap(sourceBitmap);
        }
    }

    /**
     * A 90-degree turn swaps width and height, so updateCropLayout must recompute the fitted
     * rectangle, cropRect and displayScale. This also resets the ratio selection and the rotation.
     */
    private void rotateImage(boolean left) {
        Bitmap bmp = rotateBitmap(sourceBitmap, left ? -90.0F : 90.0F);
        if (bmp != sourceBitmap) {
            imageView.setImageBitmap(bmp);
            sourceBitmap = bmp;
            updateCropLayout();
        }
    }

    /**
     * Fits rect's aspect ratio into the view area and centres it. For example, in a 1000x1600 area
     * a rect of 800x600 has wh 1.333 > 0.625, giving 1000x750 at x 0, y 425, which is Rect(0, 425,
     * 1000, 1175).
     */
    private Rect computeCropRect (RectF rect) {
        float areaW = viewWidth;
        float areaH = viewHeight;
        float srcW = rect.width();
        float srcH = rect.height();

        float fitSrcW;
        float fitSrcH;
        float wh = srcW / srcH;
        // An image wider than the area is limited by the area's width; otherwise it is limited by
        // the area's height.
        if (wh > areaW / areaH) {
            fitSrcW = areaW;
            fitSrcH = (int)(areaW / wh);
        } else {
            fitSrcH = areaH;
            fitSrcW = (int)(wh * areaH);
        }
        int x = (int)((areaW - fitSrcW)/ 2.0F);
        int y = (int)((areaH - fitSrcH)/ 2.0F);
        Rect result = new Rect(x, y, (int)(x + fitSrcW), (int)(y + fitSrcH));
        return result;
    }

    /**
     * The crop only applies while the action scroll view is visible. Otherwise the possibly
     * rotated or flipped source passes through unchanged, and result.bitmap may be null if
     * cropping failed.
     */
    private void onComplete () {
        Bitmap bmp = sourceBitmap;
        if (actionScrollView.getVisibility() == View.VISIBLE) {
            bmp = createCroppedBitmap();
        }
        AdjustResult result = new AdjustResult();
        result.bitmap = bmp;
        if (listener != null) {
            listener.onCropFinished(result);
        }
    }
    /**
     * Redraws the source onto a canvas of canvasWidth x canvasHeight scaled by displayScale, then
     * cuts the crop there. For a 2000x1500 source with cropRect 1000x750, displayScale is 2 and
     * scale is 0.5, so imgScale is 1 and the canvas is 2000x1500 at native resolution.
     */
    private Bitmap createCroppedBitmap() {
        if (canvasHeight <= 0 || canvasWidth <= 0) {
            return null;
        }
        try {
            int left = 0;
            int top = 0;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);
            float width = canvasWidth;
            float height = canvasHeight;
            Bitmap bitmap = Bitmap.createBitmap((int)(width * displayScale),(int)(height * displayScale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            float imgScale = scale * displayScale;
            matrix.setScale(imgScale, imgScale);
            // Rotates about the scaled image's centre, then shifts that centre onto the bitmap's
            // centre, so any rotation stays centred.
            matrix.postRotate(rotation, (imgScale * sourceBitmap.getWidth() / 2), imgScale * sourceBitmap.getHeight() / 2);
            matrix.postTranslate(bitmap.getWidth() / 2 - (imgScale * sourceBitmap.getWidth() / 2),
                    bitmap.getHeight() / 2 - (imgScale * sourceBitmap.getHeight() / 2));
            canvas.drawBitmap(sourceBitmap, matrix, paint);
            Rect cropBounds = cropView.getCropRect();
            if (cropMode == 2) {
                cropBounds = cropRect;
            }
            // The crop rectangle is in view coordinates. Subtracting cropRect's origin gives its
            // offset inside the image, and the half-difference term adds the extra margin of a
            // rotated canvas, which is zero at 0 degrees. A crop left of 100 with cropRect.left 0
            // gives 2*(0+100) = 200.
            left = (int)(displayScale * ((canvasWidth - cropRect.width()) / 2 + (cropBounds.left - cropRect.left)));
            if (left < 0) {
                left = 0;
            }
            top = (int)(displayScale * ((canvasHeight - cropRect.height()) / 2 + (cropBounds.top - cropRect.top)));
            if (top < 0) {
                top = 0;
            }
            int cropWidth = (int)(cropBounds.width() * displayScale);
            int cropHeight = (int)(cropBounds.height() * displayScale);
            // A crop running past the rendered bitmap returns the uncropped source instead of
            // letting createBitmap throw.
            if (left + cropWidth > bitmap.getWidth() || top + cropHeight > bitmap.getHeight()) {
                return sourceBitmap;
            }
            if (cropHeight <= 0 || cropWidth <= 0) {
                return sourceBitmap;
            }
            Bitmap clip = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
            DebugLog2.logMessage(Labels.get("", "") + clip.getWidth() + Labels.get("", "") + clip.getHeight());
            // keep both dimensions even
            int width1 = clip.getWidth();
            int height1 = clip.getHeight();
            // An odd side loses one pixel, so 1001x750 becomes 1000x750. createScaledBitmap
            // squeezes the clip to that size rather than trimming it.
            if (width1 % 2 != 0 || height1 % 2 != 0) {
                if (width1 % 2 != 0) {
                    width1 --;
                }
                if (height1 % 2 != 0) {
                    height1 --;
                }
            }
            return Bitmap.createScaledBitmap(clip, width1, height1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The image view, crop view and mask share the same centred viewWidth x viewHeight params, so
     * their coordinates line up. initViewSize must run first. A bitmap supplied before the views
     * existed is laid out here.
     */
    private void initViews(View view) {
        actionScrollView = view.findViewById(R.id.crop_scroll_view);
        actionScrollView.resetSelection();
        actionScrollView.setCallback(this);

        imageArea = view.findViewById(R.id.ly_imgae_area);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int)viewWidth, (int)viewHeight);
        param.gravity = Gravity.CENTER;

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageArea.addView(imageView, param);

        cropView = new CropImageView(getContext());
        imageArea.addView(cropView, param);

        maskView = new CropMaskView(getContext());
        maskView.setVisibility(View.INVISIBLE);
        imageArea.addView(maskView, param);

        // control buttons
        cancelButton = view.findViewById(R.id.btn_cancel);
        completeButton = view.findViewById(R.id.btn_complete);
        rotateLeftButton = view.findViewById(R.id.btn_rotate_left);
        rotateRightButton = view.findViewById(R.id.btn_rotate_right);
        flipHorizontalButton = view.findViewById(R.id.btn_fliph);
        flipVerticalButton = view.findViewById(R.id.btn_flipv);
        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        rotateLeftButton.setOnClickListener(clickListener);
        rotateRightButton.setOnClickListener(clickListener);
        flipHorizontalButton.setOnClickListener(clickListener);
        flipVerticalButton.setOnClickListener(clickListener);


        rotateLayout = view.findViewById(R.id.rotate_layout);
        rotateLayout.setVisibility(View.VISIBLE);
        if (sourceBitmap != null) {
            imageView.setImageBitmap(sourceBitmap);
            updateCropLayout();
        }
    }

    /**
     * Finds the box around cropRect rotated by degree, then the box around that box turned back,
     * giving the canvas size. At 0 degrees the canvas equals cropRect. At 90 degrees with cropRect
     * 1000x750, rotatedWidth is 750 and rotatedHeight is 1000, so the canvas is 1000x750.
     */
    private void applyRotation(float degree) {
        if (degree != 0) {
            rotated = true;
        } else {
            rotated = false;
        }
        rotation = degree;
        double radian = degree * Math.PI / 180;

        // bounding size of the crop area rotated by the given angle
        double leftTopX = cropRect.height() * Math.sin(radian);
        double leftTopY = cropRect.width() * Math.cos(radian);
        double leftBottomX = cropRect.width() * Math.sin(radian);
        double leftBottomY = cropRect.height() * Math.cos(radian);
        double rotatedWidth = Math.abs(leftTopY) + Math.abs(leftTopX);
        double rotatedHeight = Math.abs(leftBottomY) + Math.abs(leftBottomX);
        canvasHeight = (int)(Math.abs(rotatedHeight * Math.cos(radian)) + Math.abs(rotatedWidth * Math.sin(radian)));
        canvasWidth = (int)(Math.abs(rotatedHeight * Math.sin(radian)) + Math.abs(rotatedWidth * Math.cos(radian)));
        float scaleX = (float)(rotatedWidth / sourceBitmap.getWidth());
        float scaleY = (float)(rotatedHeight / sourceBitmap.getHeight());
        // Taking the larger factor makes the image cover both sides of the rotated box, at the
        // cost of overflowing the other side.
        scale = (float)Math.max(scaleX, scaleY);
        if (imageMatrix == null) {
            imageMatrix = new Matrix();
        } else {
            imageMatrix.reset();
        }
        imageMatrix.postScale(scale, scale);
        imageMatrix.postRotate(degree, (scale * sourceBitmap.getWidth() / 2), (scale * sourceBitmap.getHeight() / 2));
        // Centres the scaled image inside the view on both axes before it is applied to the image
        // view.
        imageMatrix.postTranslate((viewWidth / 2.0f) - (scale * sourceBitmap.getWidth() / 2),
                (viewHeight - (scale * sourceBitmap.getHeight())) / 2);
        imageView.setImageMatrix(imageMatrix);
    }
    /**
     * The callback is stored directly on the new fragment, not in its arguments.
     */
    public static CustomCropFragment2 newInstance(CropCallback listener) {
        CustomCropFragment2 fragment = new CustomCropFragment2();
        fragment.listener = listener;
        return fragment;
    }

    private void initViewSize() {
        // The 6dp and 160dp margins are taken off the screen size to get the crop area.
        viewWidth = DensityUtil.getScreenWidth(getContext()) - DensityUtil.dp2px(getContext(), 6);
        viewHeight = DensityUtil.getScreenHeight(getContext()) - DensityUtil.dp2px(getContext(), 160);
    }



    /**
     * The order matters here: cropRect must exist before displayScale and applyRotation read it.
     * The crop view ratio is reset to free (0), and the selection is cleared to match.
     */
    private void updateCropLayout() {
        RectF rectF = computeImageRect();
        cropView.setCropContentRect(new RectF(rectF));
        cropView.setFloatRationWH(0);
        actionScrollView.resetSelection();

        cropRect = computeCropRect(rectF);
        maskView.setClearRect(cropRect);

        // Example: a source 2000 pixels wide fitted to a cropRect 1000 wide gives a displayScale
        // of 2.
        displayScale = (float)sourceBitmap.getWidth() / cropRect.width();

        applyRotation(0.0F);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViewSize must come before initViews, because the overlay layout params are built
        // from viewWidth and viewHeight.
        View view = inflater.inflate(R.layout.fragment2_layout_custom_crop, container, false);
        initViewSize();
        initViews(view);
        return view;
    }

    /**
     * Scales the source to fit the area while keeping its aspect ratio. A 2000x1500 source in a
     * 1000x1600 area has imgRatio 1.333 >= 0.625, so fitRatio stays 2 and the result is 1000x750
     * at (0, 425).
     */
    private RectF computeImageRect() {
        float areaW = viewWidth;
        float areaH = viewHeight;
        float srcW = sourceBitmap.getWidth();
        float srcH = sourceBitmap.getHeight();
        float fitRatio = srcW / areaW;
        float imgRatio = srcW / srcH;
        float areaRatio = areaW / areaH;
        if (imgRatio < areaRatio) {
            fitRatio = srcH / areaH;
        }
        float fitSrcW = srcW / fitRatio;
        float fitSrcH = srcH / fitRatio;
        float startX = (areaW - fitSrcW) / 2;
        float startY = (areaH - fitSrcH) / 2;
        DebugLog2.logMessage(Labels.get("", "") + areaW + Labels.get("", "") + areaH
                + Labels.get("", "") + srcW + Labels.get("", "") + srcH);
        DebugLog2.logMessage(Labels.get("", "") + fitRatio + Labels.get("", "") + fitSrcW
                + Labels.get("", "") + fitSrcH + Labels.get("", "") + startX
                + Labels.get("", "") + startY);
        return new RectF(startX, startY, startX + fitSrcW, startY + fitSrcH);
    }

    /**
     * Builds a 3x3 matrix with one axis negated and returns a new filtered bitmap; any type other
     * than 0 or 1 returns null.
     */
    private Bitmap applyFlip(Bitmap src, int type) {
        float[] flipMatrix = null;
        switch (type) {
            case 0: {
                flipMatrix = new float[] {
                        -1, 0, 0, 0, 1, 0, 0, 0, 1
                };
            } break;
            case 1 : {
                flipMatrix = new float[] {
                        1, 0, 0, 0, -1, 0, 0, 0, 1
                };
            } break;
        }
        Bitmap bmp = null;
        if (flipMatrix != null) {
            Matrix m = new Matrix();
            m.setValues(flipMatrix);
            bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        }
        return bmp;
    }

    /**
     * A rotation of plus or minus 90 degrees gives a new bitmap whose width and height are
     * swapped.
     */
    private Bitmap rotateBitmap(Bitmap src, float angle) {
        Matrix matrix = new Matrix();
        int srcH = src.getHeight();
        int srcW = src.getWidth();
        matrix.postRotate(angle);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, srcW, srcH, matrix, true);
        return bmp;
    }

    /**
     * Before the views exist this only stores the bitmap; initViews then shows it and lays it out.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(sourceBitmap);
            updateCropLayout();
        }
    }

    @Override
    public void onItemSelected(String item, Object data) {
        DebugLog2.logMessage(Labels.get("", "") + item);
        if (Labels.get("", "").equalsIgnoreCase(item)) {
            cropView.setFloatRationWH(1.0F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(0);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(1.618F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(0.618F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(2.0F / 3.0F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(3 / 4.0F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(9 / 16.0F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(3 / 2.0F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(4 / 3.0F);
        } else if (item.compareTo(Labels.get("", "")) == 0) {
            cropView.setFloatRationWH(16 / 9.0F);
        }
    }

    /**
     * A null result means the user cancelled. Otherwise result.bitmap holds the output, which may
     * itself be null.
     */
    public interface CropCallback {
        void onCropFinished(AdjustResult result);
    }
}
