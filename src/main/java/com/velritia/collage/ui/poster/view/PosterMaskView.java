/*
 * Builds one photo slot of a poster from three stacked children: a full-size background view, a
 * mask view placed and sized by the scaled inner frame, and a full-size foreground view. Each flip
 * or rotation is applied to the photo in image and also added to matrix. refreshBitmap then passes
 * a new photo from setImage or setImageWithReset through the same accumulated matrix. drawToCanvas
 * paints the three layers into an outside canvas by hand, each translated and clipped to its
 * frame. A single tap on the mask view notifies the listener, then selects this view and the mask
 * view.
 */
package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.poster.model.TPhotoMaskInfo;
import com.velritia.collage.view.ImagesMovingView;

public class PosterMaskView extends FrameLayout implements ImageViewTouch.SingleTapListener {

    private static final String TAG = "PosterMaskView";

    private TPhotoMaskInfo maskInfo;

    private MaskImageView maskView;

    private ImageView backgroundView;

    private ImageView foregroundView;

    private Bitmap image;

    private Matrix matrix = new Matrix();
    private SingleTapListener tapListener;

    public PosterMaskView(@NonNull Context context, TPhotoMaskInfo info) {
        super(context);
        maskInfo = info;
        initViews(context);
    }

    /**
     * Replaces image with a copy transformed by the accumulated matrix and shows it in the mask
     * view. On OutOfMemoryError it requests a collection and tries once more; a second failure is
     * not caught.
     */
    private void refreshBitmap() {
        if(image != null) {
            try {
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            }catch (OutOfMemoryError outOfMemoryError) {
                System.gc();
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            }
        }
        if(maskView != null) {
            maskView.setImageBitmap(image);
        }
    }

    private void initViews(Context context) {

        // background
        backgroundView = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.START|Gravity.TOP;
        addView(backgroundView, layoutParams);

        // A zero color leaves the view with no background color.
        if(maskInfo.backgroundColor != 0) {
            backgroundView.setBackgroundColor(maskInfo.backgroundColor);
        }

        if(!TextUtils.isEmpty(maskInfo.backgroundImagePath)) {
            Bitmap bg = maskInfo.getBitmapByPath(maskInfo.backgroundImagePath);
            if(bg != null) {
                backgroundView.setImageBitmap(bg);
                // Once a background image loads, the color is cleared so that only the image
                // shows.
                backgroundView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // mask view
        maskView = new MaskImageView(context);
        if(!TextUtils.isEmpty(maskInfo.maskImagePath)) {
            Bitmap maskbmp = maskInfo.getBitmapByPath(maskInfo.maskImagePath);
            maskView.setMask(maskbmp);
        }
        // Sizes use the scaled ceiling and offsets use the scaled floor, measured from this
        // layout's top-left.
        layoutParams = new LayoutParams(TPhotoComposeInfo.getScaledCeilValue(maskInfo.innerFrame.width()),
                TPhotoComposeInfo.getScaledCeilValue(maskInfo.innerFrame.height()));
        layoutParams.gravity = Gravity.START|Gravity.TOP;
        layoutParams.topMargin = TPhotoComposeInfo.getScaledFloorValue(maskInfo.innerFrame.top);
        layoutParams.leftMargin = TPhotoComposeInfo.getScaledFloorValue(maskInfo.innerFrame.left);
        addView(maskView, layoutParams);
        maskView.setSingleTapListener(this);
        // foreground view
        foregroundView = new ImageView(context);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.START|Gravity.TOP;
        addView(foregroundView, layoutParams);
        if(!TextUtils.isEmpty(maskInfo.foregroundImagePath)) {
            Bitmap bg = maskInfo.getBitmapByPath(maskInfo.foregroundImagePath);
            if(bg != null) {
                foregroundView.setImageBitmap(bg);
            }
        }
    }

    @Override
    public void onSingleTap() {
        if(tapListener != null) {
            tapListener.onTap(this);
        }
        setSelected(true);
    }

    /**
     * image must already be set, since its size is read first. The flip pivots on the bitmap
     * center, and matrix records it only when the mask view exists.
     */
    public void flipHorizontal(){
        Matrix flipHorizontalMatrix = new Matrix();
        flipHorizontalMatrix.postScale(-1, 1, image.getWidth() / 2f, image.getHeight() / 2f);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), flipHorizontalMatrix, true);
        if (this.maskView != null) {
            this.maskView.setImageBitmap(image);
            matrix.postScale(-1, 1, image.getWidth() / 2f, image.getHeight() / 2f);
        }
    }

    public void drawToCanvas(Canvas canvas) {
        canvas.save();
        // Layers are painted background, then masked photo, then foreground, so later ones cover
        // earlier ones. Each block saves and restores, so its translate and clip don't carry into
        // the next.
        canvas.translate(TPhotoComposeInfo.getScaledFloorValue(maskInfo.backgroundFrame.left), TPhotoComposeInfo.getScaledFloorValue(maskInfo.backgroundFrame.top));
        canvas.clipRect(0, 0,TPhotoComposeInfo.getScaledCeilValue(maskInfo.backgroundFrame.width()), TPhotoComposeInfo.getScaledCeilValue(maskInfo.backgroundFrame.height()));
        backgroundView.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(TPhotoComposeInfo.getScaledFloorValue(maskInfo.backgroundFrame.left), TPhotoComposeInfo.getScaledFloorValue(maskInfo.backgroundFrame.top));
        // The mask layer sits at the inner frame offset inside the background frame, so both
        // offsets are added.
        canvas.translate(TPhotoComposeInfo.getScaledFloorValue(maskInfo.innerFrame.left), TPhotoComposeInfo.getScaledFloorValue(maskInfo.innerFrame.top));
        canvas.clipRect(0, 0, TPhotoComposeInfo.getScaledCeilValue(maskInfo.innerFrame.width()), TPhotoComposeInfo.getScaledCeilValue(maskInfo.innerFrame.height()));
        maskView.drawMaskedImage(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(TPhotoComposeInfo.getScaledFloorValue(maskInfo.foregroundFrame.left), TPhotoComposeInfo.getScaledFloorValue(maskInfo.foregroundFrame.top));
        canvas.clipRect(0, 0, TPhotoComposeInfo.getScaledCeilValue(maskInfo.foregroundFrame.width()), TPhotoComposeInfo.getScaledCeilValue(maskInfo.foregroundFrame.height()));
        foregroundView.draw(canvas);
        canvas.restore();
    }

    /**
     * A 90-degree turn swaps the bitmap's width and height, and createBitmap sizes the result to
     * the rotated bounds.
     */
    public void rotate90(){
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(90);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotateMatrix, true);
        if (this.maskView != null) {
            this.maskView.setImageBitmap(image);
            matrix.postRotate(90);
        }
    }

    /**
     * The bitmap is shown first. refreshBitmap then swaps image for its transformed copy and shows
     * that copy instead, so earlier flips and turns carry over to the new photo.
     */
    public void setImage(Bitmap bmp){
        maskView.setImageBitmap(bmp);
        image = bmp;
        refreshBitmap();
    }

    public Bitmap getImage(){
        return image;
    }

    /**
     * Same steps as setImage, except the mask view also receives the reset flag along with the
     * bitmap.
     */
    public void setImageWithReset(Bitmap bmp, boolean resetSupp){
        maskView.setImageBitmapWithReset(bmp, resetSupp);
        image = bmp;
        refreshBitmap();
    }

    public void flipVertical(){
        Matrix flipVerticalMatrix = new Matrix();
        flipVerticalMatrix.postScale(1, -1, image.getWidth() / 2f, image.getHeight() / 2f);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), flipVerticalMatrix, true);
        if (this.maskView != null) {
            this.maskView.setImageBitmap(image);
            matrix.postScale(1, -1, image.getWidth() / 2f, image.getHeight() / 2f);
        }
    }

    public void setMaskViewScrollable(boolean scrollable) {
        if (this.maskView != null) {
            this.maskView.setScrollEnabled(scrollable);
        }
    }

    public void setMovingViewDelegate(ImagesMovingView.MovingListener movingListener) {
        if(maskView != null) {
            maskView.setMovingListener(movingListener);
        }
    }

    /**
     * Passes the selection on to the mask view as well.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(maskView != null) {
            maskView.setSelected(selected);
        }
    }

    public void setSingleTapListener(SingleTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public interface SingleTapListener {
        void onTap(PosterMaskView view);
    }
}
