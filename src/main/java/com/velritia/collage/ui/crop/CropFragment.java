/*
 * Runs the crop screen: it loads the image, stacks an image view, a crop-frame view and a mask
 * view in one centred area sized from the screen, and lets the user rotate, flip and pick an
 * aspect ratio before confirming. setupViews calls loadSource and then initViews, which ends in
 * resetCropArea. That method fits the bitmap into the area, derives cropRect and zoom, and calls
 * applyRotation(0) to set scale, rotation and the rotated size. On completion cropBitmap redraws
 * the bitmap at full resolution with that same scale and rotation and cuts out the user's frame,
 * and the result goes through handleResult to the callback.
 */
package com.velritia.collage.ui.crop;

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

import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.TImageButton;
import com.velritia.collage.view.listener.OnItemSelectedListener;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

/**
 * Receives ratio choices from the scroll view through OnItemSelectedListener; the geometry fields
 * below are in area pixels unless multiplied by zoom.
 */
public class CropFragment extends BaseImageFragment implements OnItemSelectedListener {
    private CropImageView cropView;
    private ImageView imageView;
    private FrameLayout imageArea;
    private CropMaskView maskView;
    private CustomCropActionScrollView scrollView;

    private ImageView cancelButton;
    private ImageView completeButton;

    private FrameLayout rotateLayout;
    private TImageButton rotateLeftButton;
    private TImageButton rotateRightButton;
    private TImageButton flipHorizontalButton;
    private TImageButton flipVerticalButton;

    private Bitmap sourceBitmap;
    private FilterSelectListener callback;

    /**
     * Matrix that places the bitmap in the image view; applyRotation creates it once and resets it
     * on later calls.
     */
    private Matrix imageMatrix;
    private Rect cropRect;
    /**
     * Only the value 2 changes behaviour: cropBitmap then crops to cropRect instead of the frame
     * reported by cropView.
     */
    private int cropMode = 0;
    private boolean rotated = false;
    /**
     * Factor from bitmap pixels to area pixels, set by applyRotation.
     */
    private float scale = 1.0f;
    private float rotation = 0;
    /**
     * Factor from area pixels back to bitmap pixels: the bitmap width divided by cropRect width,
     * set by resetCropArea.
     */
    private float zoom = 1.0f;

    /**
     * Size in area pixels of the box holding the image after rotation; both stay 0 until
     * applyRotation runs, and cropBitmap returns null while either is 0 or less.
     */
    private float rotatedWidth = 0;
    private float rotatedHeight = 0;

    /**
     * Size of the image area, computed in loadSource; it must be set before initViews, which sizes
     * the child views from it.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;

    /**
     * Returns the largest rectangle with the aspect ratio of temprect that fits the area, centred
     * and truncated to whole pixels. For a 1000x1600 area and a 1000x500 rect the ratio 2 exceeds
     * 0.625, so h becomes 500 and the result is (0, 550, 1000, 1050).
     */
    private Rect calcCropRect(RectF temprect){
        float w = viewWidth;
        float h = viewHeight;

        float ratio = temprect.width() / temprect.height();
        float viewRatio = w / h;
        // A shape wider than the area is limited by width, otherwise by height.
        if(ratio > viewRatio){
            h = (int)(w / ratio);
        } else {
            w = (int)(h * ratio);
        }

        int  left = (int)((viewWidth - w) / 2);
        int  top = (int)((viewHeight - h) / 2);

        int  right = (int)(left + w);
        int  bottom = (int)(top + h);

        return new Rect(left, top, right, bottom);
    }


    /**
     * Routes each button tap by view id; other ids are ignored.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if(v.getId() == R.id.lsq_cancelButton) {
                onCancel();
            }
            else if(v.getId() == R.id.lsq_completeButton) {
                onComplete();
            }
            else if(v.getId() == R.id.btn_rotate_left) {
                rotate(true);
            }
            else if(v.getId() == R.id.btn_rotate_right) {
                rotate(false);
            }
            else if(v.getId() == R.id.btn_fliph) {
                flip(true);
            }
            else if(v.getId() == R.id.btn_flipv) {
                flip(false);
            }
        }
    };

    /**
     * Renders the source with the current scale and rotation into a canvas of the rotated size
     * times zoom, then cuts out the frame. Returns null when no rotated size is known or an
     * exception occurs, and the unmodified sourceBitmap when the frame falls outside the canvas or
     * is empty.
     */
    private Bitmap cropBitmap(){
           if(rotatedHeight <= 0 || rotatedWidth <= 0){
               return null;
           }

            try {

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(4);

                Bitmap newImage = Bitmap.createBitmap((int)(rotatedWidth * zoom), (int)(rotatedHeight * zoom), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newImage);
                Matrix matrix = new Matrix();

                // scale maps bitmap to area pixels and zoom maps back, so s is about 1 and the
                // bitmap is drawn near its own size; at rotation 0 the canvas matches the bitmap
                // size.
                float s = scale * zoom;
                matrix.setScale(s, s);
                // Rotate around the centre of the scaled bitmap, then move that centre to the
                // canvas centre, as applyRotation does in the area.
                matrix.postRotate(rotation, s * sourceBitmap.getWidth() / 2, s * sourceBitmap.getHeight() / 2);
                matrix.postTranslate( newImage.getWidth() / 2 - s * sourceBitmap.getWidth() / 2,
                        newImage.getHeight() / 2 - s * sourceBitmap.getHeight() / 2);

                canvas.drawBitmap(sourceBitmap, matrix, paint);

                Rect srcRect = cropView.getCropRect();
                if(cropMode == 2){
                    srcRect = cropRect;
                }

                // Convert the frame from area to canvas pixels: its offset from cropRect plus the
                // margin added by rotation, times zoom. With zoom 2, rotation 0, cropRect (0, 550,
                // 1000, 1050) and a frame (100, 600, 600, 900), this gives left 200, top 100,
                // width 1000 and height 600.
                int  left = (int)(zoom * ((rotatedWidth - cropRect.width()) / 2 + (srcRect.left - cropRect.left)));
                if(left < 0) left = 0;
                int  top = (int)(zoom * ((rotatedHeight - cropRect.height()) / 2 + (srcRect.top - cropRect.top)));
                if(top < 0) top = 0;
                int  width = (int)(zoom * srcRect.width());
                int  height = (int)(zoom * srcRect.height());

                // createBitmap throws for a region past the canvas, so such a frame falls back to
                // the whole source.
                if(left + width > newImage.getWidth() || top + height > newImage.getHeight() ||
                        height <= 0 || width <= 0){
                    return sourceBitmap;
                }

                newImage = Bitmap.createBitmap(newImage,
                        left,
                        top,
                        width,
                        height);

                DebugLog2.logMessage("saveimage bitmap:" + newImage.getWidth() + "," + newImage.getHeight());

                int w = newImage.getWidth();
                int h = newImage.getHeight();

                // keep both dimensions even
                if(0 != w%2 || 0 != h %2){
                    if(0 != w %2){
                        w --;
                    }
                    if(0 != h %2){
                        h --;
                    }
                }

                // An odd side shrinks by one pixel, for example 1001x600 becomes 1000x600; even
                // sizes are scaled to the same size.
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(newImage, w, h, true);

                return scaleBitmap;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        return null;
    }

    /**
     * Fits the source into the area without cropping it and returns where it lands, centred. s
     * ends up as the larger of the two bitmap-to-area ratios: a 2000x1000 bitmap in a 1000x1600
     * area gives s = 2, a 1000x500 image and the rect (0, 550, 1000, 1050).
     */
    private RectF calcImageRect(){
        float w = viewWidth;
        float h = viewHeight;

        float imageW = sourceBitmap.getWidth();
        float imageH = sourceBitmap.getHeight();

        float s = imageW / w;

        float ratioImage = imageW / imageH;
        float ratioView = w / h;
        if(ratioImage < ratioView){
            s = imageH / h;
        }

        imageW = imageW / s;
        imageH = imageH / s;

        float left = (w - imageW) / 2;
        float top = (h - imageH) / 2;

        DebugLog2.logMessage("viewW = " + w + " viewH = " + h + " imageW = " + (float) sourceBitmap.getWidth() + " imageH = " + (float) sourceBitmap.getHeight() );
        DebugLog2.logMessage("scale :" + s + " w = " + imageW + " h = " + imageH + " left = " + left + " top = " + top);

        return new RectF(left, top, left + imageW, top + imageH);
    }

    private void onCancel() {
        close();
    }

    /**
     * Crops only while the ratio scroll view is visible; otherwise the current source, with its
     * rotations and flips, is returned. A null from cropBitmap is passed on unchanged.
     */
    private void onComplete() {

        Bitmap image = sourceBitmap;

        if(scrollView.getVisibility() == View.VISIBLE){
            image = this.cropBitmap();
        }

        AdjustResult result = new AdjustResult();
        result.bitmap = image;

        handleResult(result);
    }

    /**
     * h selects a left-right mirror (dir 0), otherwise up-down. The crop area is not reset,
     * because a mirror keeps the bitmap's width and height.
     */
    private void flip(boolean h){
        Bitmap image = flipBitmap(sourceBitmap, h ? 0 : 1);
        if(image != sourceBitmap){
            sourceBitmap = image;

            imageView.setImageBitmap(sourceBitmap);
        }
    }

    /**
     * Turns the source a quarter to the left (-90) or right (+90). Because width and height swap,
     * resetCropArea then fits the new shape and clears the frame and ratio selection.
     */
    private void rotate(boolean left){

        Bitmap image = rotateBitmap(sourceBitmap, left ? -90 : 90);
        if(image != sourceBitmap){
            imageView.setImageBitmap(image);
            sourceBitmap = image;

            resetCropArea();
        }
    }

    /**
     * The three child views share one centred layout of viewWidth by viewHeight, so area
     * coordinates agree in all of them. They are added in drawing order, with the image below the
     * frame and the frame below the mask, which starts invisible.
     */
    private void initViews() {

        scrollView = findView(R.id.crop_scroll_view);
        scrollView.resetSelection();
        scrollView.setCallback(this);

        imageArea = findView(R.id.ly_imgae_area);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)viewWidth, (int)viewHeight);

        layoutParams.gravity = Gravity.CENTER;

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageArea.addView(imageView, layoutParams);

        cropView = new CropImageView(getContext());
        imageArea.addView(cropView, layoutParams);

        maskView = new CropMaskView(getContext());
        maskView.setVisibility(View.INVISIBLE);
        imageArea.addView(maskView, layoutParams);

        cancelButton = findView(R.id.lsq_cancelButton);
        completeButton = findView(R.id.lsq_completeButton);

        rotateLeftButton = findView(R.id.btn_rotate_left);
        rotateRightButton = findView(R.id.btn_rotate_right);

        flipHorizontalButton = findView(R.id.btn_fliph);
        flipVerticalButton = findView(R.id.btn_flipv);

        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);

        rotateLeftButton.setOnClickListener(clickListener);
        rotateRightButton.setOnClickListener(clickListener);
        flipHorizontalButton.setOnClickListener(clickListener);
        flipVerticalButton.setOnClickListener(clickListener);

        rotateLayout = findView(R.id.rotate_layout);
        rotateLayout.setVisibility(View.VISIBLE);

        // The bitmap is set before resetCropArea, whose applyRotation installs the image matrix
        // for it.
        imageView.setImageBitmap(sourceBitmap);
        resetCropArea();
    }

    /**
     * Derives the box containing cropRect turned by rotationAngle degrees, sets scale so the
     * bitmap covers that box, and builds imageMatrix: scale, rotate about the scaled centre, then
     * centre in the area. At 0 degrees rotatedWidth and rotatedHeight equal cropRect's size, and a
     * 2000x1000 bitmap with a 1000x500 cropRect gets scale 0.5.
     */
    private void applyRotation(float rotationAngle) {

        if(rotationAngle != 0){
            rotated = true;
        }
        else{
            rotated = false;
        }

        rotation = rotationAngle;

        double angle = rotationAngle * Math.PI / 180;

        // w1 and h1 are the bounding box of cropRect rotated by the angle; at 90 degrees a
        // 1000x500 rect gives about 500x1000.
        double w1 = Math.abs(cropRect.height() * Math.sin(angle)) + Math.abs(cropRect.width() * Math.cos(angle));
        double h1 = Math.abs(cropRect.height() * Math.cos(angle)) + Math.abs(cropRect.width() * Math.sin(angle));

        // Rotating that box once more gives the canvas size that holds it, truncated to whole
        // pixels.
        rotatedHeight = (int)(Math.abs(h1 * Math.cos(angle)) + Math.abs(w1 * Math.sin(angle)));
        rotatedWidth = (int)(Math.abs(h1 * Math.sin(angle)) + Math.abs(w1 * Math.cos(angle)));

        // Taking the larger ratio makes the scaled bitmap cover the box in both directions.
        scale = (float)Math.max(w1 / sourceBitmap.getWidth(), h1 / sourceBitmap.getHeight());

        if(imageMatrix == null) {
            imageMatrix = new Matrix();
        }
        else{
            imageMatrix.reset();
        }

        imageMatrix.postScale(scale, scale);
        imageMatrix.postRotate((float)rotationAngle, scale * sourceBitmap.getWidth() / 2 , scale * sourceBitmap.getHeight() / 2);
        imageMatrix.postTranslate(viewWidth / 2 - scale * sourceBitmap.getWidth() / 2,
                (viewHeight - scale * sourceBitmap.getHeight()) / 2);

        imageView.setImageMatrix(imageMatrix);
    }

    /**
     * The callback receives results from both onImageResult and onTempResult when it is not null.
     */
    public static CropFragment newInstance(FilterSelectListener callback) {
        CropFragment fragment = new CropFragment();
        fragment.callback = callback;
        fragment.setSaveToTemp(true);

        return fragment;
    }

    private void loadSource(){
        sourceBitmap = loadBitmap();

        viewWidth = DensityUtil.getScreenWidth(getContext()) - DensityUtil.dp2px(getContext(), 6);
        viewHeight = DensityUtil.getScreenHeight(getContext()) - DensityUtil.dp2px(getContext(), 160);
    }

    /**
     * Recomputes all crop geometry from the current source. The frame's bounds become the fitted
     * image rect with a free ratio, the ratio selection is cleared, the mask's clear area becomes
     * cropRect, and rotation returns to 0. It must run after any change to the bitmap's size.
     */
    private void resetCropArea() {
        RectF rect = calcImageRect();

        cropView.setCropContentRect(new RectF(rect));
        cropView.setFloatRationWH(0);
        scrollView.resetSelection();

        cropRect = calcCropRect(rect);
        maskView.setClearRect(cropRect);

        // For a 2000-pixel-wide bitmap shown 1000 pixels wide, zoom is 2.
        zoom = (float)sourceBitmap.getWidth() / (float) cropRect.width();

        applyRotation(0);
    }

    /**
     * For a 90-degree turn the result has width and height swapped.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();

        int h = source.getHeight();
        int w = source.getWidth();

        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    /**
     * dir 0 negates x for a left-right mirror and dir 1 negates y for an up-down mirror.
     * createBitmap moves the mirrored content back into place, so the result keeps the source
     * size. Any other dir returns null.
     */
    private Bitmap flipBitmap(Bitmap source, int dir) {
        float[] mirrorY = {1, 0, 0,0, -1, 0,0, 0, 1};        //Vertical Mirror
        float[] mirrorX = {-1, 0, 0,0, 1, 0,         //Horizontal Mirror
                0, 0, 1};

        float[] mirrorType = null;
        switch (dir) {
            case 0:
                //Right to left
                mirrorType = mirrorX;
                break;
            case 1:
                //Up to down
                mirrorType = mirrorY;
                break;
        }

        if (mirrorType != null) {
            Matrix matrix = new Matrix();
            matrix.setValues(mirrorType);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        return null;
    }

    /**
     * Both result paths forward to the callback the same way, with this fragment as the sender.
     */
    @Override
    protected void onImageResult(AdjustResult result) {

        if (callback != null) {
            callback.onFilterSelected(this, result);
        }
    }

    @Override
    protected void onTempResult(AdjustResult result) {

        if (callback != null) {
            callback.onFilterSelected(this, result);
        }
    }

    /**
     * Maps a ratio name to a width-to-height value for the frame, where 0 means free; "9-16" gives
     * 0.5625, a portrait frame. "1-1" is matched ignoring case and the rest exactly, and an
     * unknown name leaves the ratio unchanged.
     */
    @Override
    public void onItemSelected(String name, Object param) {
        DebugLog2.logMessage("itemSelected crop name = " + name);

        if ("1-1".equalsIgnoreCase(name)) {
            cropView.setFloatRationWH(1);
        }
        else if (name.compareTo("free") == 0) {
            cropView.setFloatRationWH(0);
        }
        else if (name.compareTo("goldenH") == 0) {
            cropView.setFloatRationWH(1.618f);
        }
        else if (name.compareTo("goldenV") == 0) {
            cropView.setFloatRationWH(0.618f);
        }
        else if (name.compareTo("2-3") == 0) {
            cropView.setFloatRationWH(2/3.0f);
        }
        else if (name.compareTo("3-4") == 0) {
            cropView.setFloatRationWH(3/4.0f);
        }
        else if (name.compareTo("9-16") == 0) {
            cropView.setFloatRationWH(9/16.0f);
        }
        else if (name.compareTo("3-2") == 0) {
            cropView.setFloatRationWH(3/2.0f);
        }
        else if (name.compareTo("4-3") == 0) {
            cropView.setFloatRationWH(4/3.0f);
        }
        else if (name.compareTo("16-9") == 0) {
            cropView.setFloatRationWH(16/9.0f);
        }
    }

    /**
     * the layout resource id of child fragment
     * @return the layout resource id
     */
    public static int getLayoutId() {
        return R.layout.fragment_layout_custom_crop;
    }

    /**
     * The layout id must be set before the base class inflates the view.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setLayoutId(getLayoutId());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * loadSource runs first so that the bitmap and area size exist when initViews builds the
     * views.
     */
    @Override
    protected void setupViews(ViewGroup contentView) {
        super.setupViews(contentView);

        loadSource();

        this.initViews();
    }
}
