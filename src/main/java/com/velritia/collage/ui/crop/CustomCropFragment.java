/*
 * Provides a photo crop screen: it loads the photo into the image area, stacks a crop-frame view
 * and a hidden mask view of the same size over it, and lets the user pick an aspect ratio, rotate
 * by 90 degrees or mirror the picture. Rotation replaces the working bitmap and calls
 * refreshCropLayout, which recomputes the fitted image box, resets the frame to free and rebuilds
 * the display matrix; a flip replaces the bitmap without touching the box. On completion
 * createCroppedBitmap maps the frame from view pixels back to bitmap pixels through ratio and
 * hands the cut to saveResult, while the base class hooks pass results to the CustomCropListener.
 * setupViews must run before any click or ratio callback, since it loads the bitmap and creates
 * the views those callbacks use.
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.ui.common.BaseEditPhotoFragment;
import com.velritia.collage.ui.custom.CustomCropListener;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.view.TImageButton;
import com.velritia.collage.view.listener.OnItemSelectedListener;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

/**
 * Implements OnItemSelectedListener so the ratio bar can report its choice straight to
 * onItemSelected.
 */
public class CustomCropFragment extends BaseEditPhotoFragment implements OnItemSelectedListener {

    /**
     * Set only by newInstance and checked for null before each use.
     */
    private CustomCropListener listener;

    /**
     * Use this factory rather than the constructor: it is the only place the listener is stored,
     * and it calls setSaveToTemp(true) before the fragment is attached.
     */
    public static CustomCropFragment newInstance(CustomCropListener listener) {
        CustomCropFragment fragment = new CustomCropFragment();
        fragment.listener = listener;
        fragment.setSaveToTemp(true);
        return fragment;
    }

    /**
     * This hook and onPhotoSaved hand the result to the same listener method, passing this
     * fragment as the source; with no listener the result is dropped.
     */
    @Override
    protected void onPhotoPrepared(AdjustResult result) {
        if(listener != null){
            listener.onChildResult(this, result);
        }
    }

    @Override
    protected void onPhotoSaved(AdjustResult result) {
        if(listener != null){
            listener.onChildResult(this, result);
        }
    }

    public static int getLayoutResId(){
        return R.layout.fragment_layout_custom_crop;
    }

    private FrameLayout imageArea;
    private ImageView imageView;
    private CropImageView cropImageView;
    /**
     * Starts invisible; refreshCropLayout keeps its clear area equal to cropRect.
     */
    private CropMaskView maskView;

    private CustomCropActionScrollView actionScrollView;

    private ImageView cancelButton;
    private ImageView completeButton;

    private TImageButton rotateLeftButton;
    private TImageButton rotateRightButton;
    private TImageButton flipHorizontalButton;
    private TImageButton flipVerticalButton;

    private FrameLayout rotateLayout;

    /**
     * Working bitmap, replaced by each rotate or flip and used for the final crop, so all later
     * math reads its current size.
     */
    private Bitmap sourceBitmap;

    /**
     * Created once, then reset on each applyRotation call.
     */
    private Matrix imageMatrix;
    /**
     * Image box in view pixels, whole numbers, rebuilt whenever the bitmap's shape changes; crop
     * offsets are measured from its corner.
     */
    private Rect cropRect;

    /**
     * Read only by createCroppedBitmap; any value other than 2 crops to the frame the user drew.
     */
    private int cropMode = 0; //2 时用原图边框裁剪

    private boolean rotated = false;

    /**
     * Factor from bitmap pixels to view pixels, chosen by applyRotation so the bitmap covers the
     * rotated box.
     */
    private float scale = 1;
    private float rotationAngle = 0;
    /**
     * Bitmap pixels per view pixel across the image box, used to scale view coordinates up to full
     * resolution when cropping.
     */
    private float ratio = 1;

    /**
     * Size in view pixels of the image box turned back by the rotation angle; at angle 0 it equals
     * cropRect's size.
     */
    private float rotatedWidth = 0;
    private float rotatedHeight = 0;

    /**
     * All three stacked views get exactly this size, so every layout calculation works in this one
     * coordinate space.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout id must be set before super.onCreateView, which builds the view from it.
        setLayoutId(getLayoutResId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews(ViewGroup contentView) {
        super.setupViews(contentView);

        // The bitmap and sizes must exist before initViews, which builds layout params from them
        // and calls refreshCropLayout.
        initViewSizes();
        initViews();
    }


    private void initViewSizes() {

        sourceBitmap = loadPhotoBitmap();

        viewWidth = DensityUtil.getScreenWidth(getContext()) - DensityUtil.dp2px(getContext(), 6.0f);
        viewHeight = DensityUtil.getScreenHeight(getContext()) - DensityUtil.dp2px(getContext(), 160.0f);
    }


    private void initViews() {

        actionScrollView = (CustomCropActionScrollView) findView(R.id.crop_scroll_view);
        actionScrollView.reset();
        actionScrollView.setCallback(this);

        imageArea = (FrameLayout) findView(R.id.ly_imgae_area);
        // One set of params for all three views keeps them equally sized and centred, so picture,
        // frame and mask share coordinates.
        FrameLayout.LayoutParams lyParam = new FrameLayout.LayoutParams((int) viewWidth, (int) viewHeight);
        lyParam.gravity = Gravity.CENTER;
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Views are added in drawing order: picture first, then the crop frame, then the mask on
        // top.
        imageArea.addView(imageView, lyParam);

        cropImageView = new CropImageView(getContext());
        imageArea.addView(cropImageView, lyParam);

        maskView = new CropMaskView(getContext());
        maskView.setVisibility(View.INVISIBLE);
        imageArea.addView(maskView, lyParam);

        cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
        completeButton = (ImageView) findView(R.id.lsq_completeButton);

        this.rotateLeftButton = (TImageButton) findView(R.id.btn_rotate_left);
        this.rotateRightButton = (TImageButton) findView(R.id.btn_rotate_right);
        this.flipHorizontalButton = (TImageButton) findView(R.id.btn_fliph);
        this.flipVerticalButton = (TImageButton) findView(R.id.btn_flipv);

        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        this.rotateLeftButton.setOnClickListener(this.clickListener);
        this.rotateRightButton.setOnClickListener(this.clickListener);
        this.flipHorizontalButton.setOnClickListener(this.clickListener);
        this.flipVerticalButton.setOnClickListener(this.clickListener);

        rotateLayout = (FrameLayout) findView(R.id.rotate_layout);
        rotateLayout.setVisibility(View.VISIBLE);

        imageView.setImageBitmap(sourceBitmap);

        this.refreshCropLayout();
    }

    /**
     * Maps a ratio name to a width-to-height value for the crop frame, where 0 means free. Only
     * "1-1" ignores case; the rest must match exactly, and any other name leaves the current ratio
     * in place. Example: "3-4" passes 0.75 and "goldenV" passes 0.618.
     */
    @Override
    public void onItemSelected(String name, Object param) {

        DebugLog2.logMessage("itemSelected crop name = " + name);
        if("1-1".equalsIgnoreCase(name)){
            cropImageView.setFloatRationWH(1.0f);
        }else  if(name.compareTo("free")==0){
            cropImageView.setFloatRationWH(0.0f);
        }else if(name.compareTo("goldenH")==0){
            cropImageView.setFloatRationWH(1.618f);
        }
        else if(name.compareTo("goldenV")==0){
            cropImageView.setFloatRationWH(0.618f);
        }
        else if(name.compareTo("2-3")==0){
            cropImageView.setFloatRationWH(2f/3f);
        }
        else if(name.compareTo("3-4")==0){
            cropImageView.setFloatRationWH(3f/4f);
        }
        else if(name.compareTo("9-16")==0){
            cropImageView.setFloatRationWH(9f/16f);
        }
        else if(name.compareTo("3-2")==0){
            cropImageView.setFloatRationWH(3.0f/2.0f);
        }
        else if(name.compareTo("4-3")==0){
            cropImageView.setFloatRationWH(4.0f/3.0f);
        }
        else if(name.compareTo("16-9")==0){
            cropImageView.setFloatRationWH(16.0f/9.0f);
        }
    }

    /**
     * Shared by all six buttons; dispatches on the clicked view's id.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {

            if(v.getId() == R.id.lsq_cancelButton){
                cancelCrop();
            }else if(v.getId() == R.id.lsq_completeButton){
                completeCrop();
            }
            else if(v.getId() == R.id.btn_rotate_left){
                rotateImage(true);
            }
            else if(v.getId() == R.id.btn_rotate_right){
                rotateImage(false);
            }
            else if(v.getId() == R.id.btn_fliph){
                flipImage(true);
            }
            else if(v.getId() == R.id.btn_flipv){
                flipImage(false);
            }
        }
    };

    private void completeCrop(){
        AdjustResult result = new AdjustResult();
        Bitmap tailoredImage = sourceBitmap;
        // Crops only while the ratio bar is visible. Otherwise the current bitmap, with any
        // rotation or flip, is returned as is. The result's bitmap is null only when the rotated
        // box is empty.
        if (actionScrollView.getVisibility() == View.VISIBLE){
            tailoredImage = createCroppedBitmap();
        }
        result.bitmap = tailoredImage;

        // The result goes to saveResult whether or not a crop happened; a failed crop yields the
        // uncropped bitmap instead.
        saveResult(result);
    }

    /**
     * Leaves without building a result, so no listener call starts from here.
     */
    private void cancelCrop(){
        handleBack();
    }

    /**
     * Left gives -90 degrees (counter-clockwise), right gives +90.
     */
    private void rotateImage(boolean left) {
        float degree = 90;
        if (left) {
            degree = -degree;
        }
        Bitmap bitmap = this.rotateBitmap(this.sourceBitmap, degree);
        // Rotation swaps width and height, so the image box, ratio and frame bounds all change;
        // refreshCropLayout rebuilds them and resets the frame to free.
        if (bitmap != this.sourceBitmap) {
            this.imageView.setImageBitmap(bitmap);

            sourceBitmap = bitmap;
            this.refreshCropLayout();
        }
    }

    /**
     * Mode 0 mirrors left to right, mode 1 top to bottom.
     */
    private void flipImage(boolean horizontal) {

        int mode = 0;
        if (!horizontal) {
            mode = 1;
        }

        Bitmap bitmap = this.flipBitmap(this.sourceBitmap, mode);
        // No layout refresh here: a mirror keeps the bitmap size, so cropRect, ratio and the
        // user's frame stay valid.
        if (bitmap != this.sourceBitmap) {
            this.sourceBitmap = bitmap;
            imageView.setImageBitmap(sourceBitmap);
        }
    }

    /**
     * w holds the height and h the width, so the region passed is the whole bitmap; the rotation
     * matrix makes the new bitmap's sides swap, e.g. 2000x1500 becomes 1500x2000.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float rotateDegree) {
        Matrix matrix = new Matrix();
        int w = bitmap.getHeight();
        int h = bitmap.getWidth();
        matrix.postRotate(rotateDegree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, h, w, matrix, true);
        return rotatedBitmap;
    }

    /**
     * Builds a 3x3 matrix that negates x (mode 0) or y (mode 1); createBitmap places the mirrored
     * result back at the origin at the same size. Modes other than 0 or 1 give null.
     */
    private Bitmap flipBitmap(Bitmap bitmap, int mode) {
        float[] flip = null;
        switch (mode) {
            case 0:
                flip = new float[]{-1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
                break;
            case 1:
                flip = new float[]{1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f};
                break;
        }

        if (flip != null) {
            Matrix matrix = new Matrix();
            matrix.setValues(flip);
            Bitmap flipBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            return flipBitmap;
        } else {
            return null;
        }
    }
    /**
     * Recomputes everything that depends on the bitmap's shape; call after the working bitmap's
     * size changes.
     */
    private void refreshCropLayout() {

        RectF imageRect = this.computeCropRect();
        cropImageView.setCropContentRect(new RectF(imageRect));
        // Resets the frame to free, and the ratio bar is reset to match.
        cropImageView.setFloatRationWH(0.0f);

        actionScrollView.reset();


        // Whole-pixel version of the same box, used as the mask hole and as the base for crop
        // offsets.
        cropRect = this.fitRectInView(imageRect);
        maskView.setClearRect(cropRect);

        // Example: a 2000x1500 bitmap in a 1074x1400 area gets a 1074-wide box, so ratio is about
        // 1.862.
        ratio = (float) sourceBitmap.getWidth() / (float) cropRect.width();

        // Angle 0 is passed every time, so the rotation fields describe an unrotated box after
        // each refresh.
        this.applyRotation(0);
    }

    /**
     * angle1 and angle2 are the width and height of the box's bounding rectangle after turning it
     * by r; scale is the larger of the two factors that stretch the bitmap over that rectangle, so
     * no edge shows. Example at r = 0 with a 1074x805 box and a 2000x1500 bitmap: max(0.537,
     * 0.5367) gives scale 0.537.
     */
    private void applyRotation(float r) {

        if (r != 0 ) {
            rotated = true;
        } else {
            rotated = false;
        }

        rotationAngle = r;
        double pi = Math.PI;
        double radians = rotationAngle * pi / 180;
        double angle1 = Math.abs(cropRect.height() * Math.sin(radians))
                + Math.abs(cropRect.width() * Math.cos(radians));
        double angle2 = Math.abs(cropRect.width() * Math.sin(radians))
                + Math.abs(cropRect.height() * Math.cos(radians));
        double width = Math.max(angle1 / (float) sourceBitmap.getWidth(), angle2
                / (float) sourceBitmap.getHeight());

        // Turns the bounding rectangle back by the same angle; at 0 degrees this reproduces the
        // box size, 1074x805 in the example.
        rotatedHeight = (int) (Math.abs(angle2 * Math.cos(radians))
                + Math.abs(angle1 * Math.sin(radians)));
        rotatedWidth = (int) (Math.abs(angle2 * Math.sin(radians))
                + Math.abs(angle1 * Math.cos(radians)));

        scale = (float) width;
        if (imageMatrix == null) {
            imageMatrix = new Matrix();
        } else {
            imageMatrix.reset();
        }
        // Order matters: scale first, then rotate about the scaled centre, then move that centre
        // to the middle of the area.
        imageMatrix.postScale(scale, scale);
        imageMatrix.postRotate(r, scale * sourceBitmap.getWidth() / 2f, scale
                * sourceBitmap.getHeight() / 2f);
        imageMatrix.postTranslate(
                viewWidth / 2.0f - scale * sourceBitmap.getWidth() / 2f,
                (viewHeight - scale * sourceBitmap.getHeight()) / 2f);
        imageView.setImageMatrix(imageMatrix);
    }

    /**
     * Fits a box of the same aspect into the area and centres it, truncating to whole pixels.
     * Example: 1074x805.5 in 1074x1400 has ratio 1.333 above 0.767, so width stays 1074, height
     * becomes 805 and top is 297, giving (0, 297, 1074, 1102).
     */
    private Rect fitRectInView(RectF cropRect) {

        float viewRatio = viewWidth / viewHeight;

        float imageRatio = cropRect.width() / cropRect.height();
        float imageW, imageH;

        if (imageRatio > viewRatio) {
            imageW = viewWidth;
            imageH = (int) (viewWidth / imageRatio);
        } else {
            imageH = viewHeight;
            imageW = (int) (viewHeight * imageRatio);
        }

        int x = (int) ((viewWidth - imageW) / 2);
        int y = (int) ((viewHeight - imageH) / 2);

        return new Rect(x, y, (int) (x + imageW), (int) (y + imageH));
    }

    /**
     * Fit-centre placement of the bitmap in the area: whichever of image and area is relatively
     * wider decides which side fills. A 2000x1500 bitmap in 1074x1400 is wider, so imageScale is
     * 2000/1074 and the box is 1074x805.5 starting at y 297.25.
     */
    private RectF computeCropRect() {

        float viewRatio = (float) viewWidth / viewHeight;

        float imageW = (float) sourceBitmap.getWidth();
        float imageH = (float) sourceBitmap.getHeight();
        float imageRatio = (float) imageW / imageH;

        float imageScale = (float) imageW / (float) viewWidth;
        if (imageRatio < viewRatio) {
            imageScale = imageH / viewHeight;
        }
        float scaledW = imageW / imageScale;
        float scaledH = imageH / imageScale;

        float x = (viewWidth - scaledW) / 2;
        float y = (viewHeight - scaledH) / 2;

        DebugLog2.logMessage("viewW = " + viewWidth + " viewH = " + viewHeight + " imageW = " + imageW + " imageH = "
                + imageH);
        DebugLog2.logMessage("scale :" + imageScale + " w = " + scaledW + " h = " + scaledH + " left = " + x
                + " top = " + y);

        return new RectF(x, y, x + scaledW, y + scaledH);
    }

    /**
     * Redraws the bitmap onto an offscreen canvas at source resolution, in the same pose the view
     * shows, then cuts the frame out of it. An exception anywhere returns the current bitmap
     * uncropped.
     */
    private Bitmap createCroppedBitmap ()
    {

        try{


            if (rotatedHeight <= 0 || rotatedWidth <= 0) {
                return null;
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);

            // Rotated box scaled up by ratio: with the example numbers, 1074x805 times 1.862 gives
            // roughly 2000x1499.
            Bitmap tempImage = Bitmap.createBitmap((int) (rotatedWidth * ratio), (int) (rotatedHeight * ratio),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(tempImage);

            Matrix matrix = new Matrix();
            // ratio times scale maps bitmap pixels onto the enlarged canvas; in the example it
            // comes to about 1.0.
            float scale2 = ratio * scale;
            matrix.setScale(scale2, scale2);
            matrix.postRotate(rotationAngle, scale2 * sourceBitmap.getWidth() / 2f, scale2
                    * sourceBitmap.getHeight() / 2f);
            matrix.postTranslate(tempImage.getWidth() / 2 - scale2
                            * sourceBitmap.getWidth() / 2f,
                    tempImage.getHeight() / 2 - scale2 * sourceBitmap.getHeight() / 2f);

            canvas.drawBitmap(sourceBitmap, matrix, paint);

            // The user's frame, in the same view coordinates as cropRect.
            Rect tempRect = cropImageView.getCropRect();
            if (cropMode == 2) {
                tempRect = cropRect;
            }

            // Half the gap between the rotated box and the image box, plus the frame's offset from
            // the box corner, in view pixels, then scaled by ratio. Example: a 500x500 frame at
            // (100, 397) on the box at (0, 297) gives left 186, top 186, width and height 931.
            int left = (int) (ratio * ((rotatedWidth - cropRect.width()) / 2f + (tempRect.left - cropRect.left )));
            // A frame starting past the top or left edge is pulled to the edge rather than
            // rejected.
            if (left < 0) {
                left = 0;
            }

            int top = (int) (ratio * ((rotatedHeight - cropRect.height()) / 2f + (tempRect.top - cropRect.top )));
            if (top < 0) {
                top = 0;
            }

            int width = (int) (ratio * tempRect.width());
            int height = (int) (ratio * tempRect.height());

            // make sure the right bound
            if( left+width > tempImage.getWidth() || top + height > tempImage.getHeight() ){
                // A frame that runs past the canvas skips cropping and returns the whole bitmap.
                return sourceBitmap;
            }
            // An empty frame is handled the same way.
            if(height <= 0 || width <= 0){
                return sourceBitmap;
            }

            Bitmap croppedImage = Bitmap.createBitmap(tempImage, left, top,
                    width, height);
            DebugLog2.logMessage("saveimage bitmap:" + croppedImage.getWidth() + "," + croppedImage.getHeight());
            // round the size down to even dimensions
            int targetWidth = croppedImage.getWidth();
            int targetHeight = croppedImage.getHeight();
            // Odd sides lose one pixel by rescaling, not by cutting an edge, so the picture is
            // squeezed by at most a pixel. A side of 1 becomes 0, createScaledBitmap then throws
            // and the whole current bitmap is returned, as for an empty box.
            if (targetWidth % 2 != 0 || targetHeight % 2 != 0) {
                if (targetWidth % 2 != 0 ) {
                    targetWidth--;
                }
                if (targetHeight % 2 != 0) {
                    targetHeight--;
                }
            }
            // In the example, 931x931 becomes 930x930.
            croppedImage = Bitmap.createScaledBitmap(croppedImage, targetWidth, targetHeight, true);
            return croppedImage;
        }catch (Exception e){
            e.printStackTrace();
        }
        return sourceBitmap;
    }
}
