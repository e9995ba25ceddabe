// Stand-in for uCrop's GestureCropImageView (com.yalantis:ucrop; the served 2.2.0 lacks members the
// app calls). It has no pan or zoom: a crop takes the largest centred area of the target aspect
// ratio, scales it down to the maximum result size and saves it to the output Uri.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class GestureCropImageView extends TransformImageView {

    private float targetAspectRatio;
    private int maxResultImageSizeX;
    private int maxResultImageSizeY;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;

    public GestureCropImageView(Context context) {
        super(context);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** width / height of the crop; 0 or less keeps the image's own ratio. */
    public void setTargetAspectRatio(float targetAspectRatio) {
        this.targetAspectRatio = targetAspectRatio;
    }

    public void setMaxResultImageSizeX(int maxResultImageSizeX) {
        this.maxResultImageSizeX = maxResultImageSizeX;
    }

    public void setMaxResultImageSizeY(int maxResultImageSizeY) {
        this.maxResultImageSizeY = maxResultImageSizeY;
    }

    /**
     * The scaleEnabled and rotateEnabled flags are stored but never read in this stub, unlike
     * uCrop, where they switch the pinch-zoom and rotation gestures on or off.
     */
    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void cropAndSaveImage(@NonNull Bitmap.CompressFormat compressFormat, int compressQuality,
                                 @NonNull BitmapCropCallback cropCallback) {
        final Bitmap source = viewBitmap;
        final Uri output = outputUri;
        new Thread(() -> {
            try {
                if (source == null || output == null) {
                    throw new IllegalStateException("No image loaded to crop");
                }
                int width = source.getWidth();
                int height = source.getHeight();
                int cropWidth = width;
                int cropHeight = height;
                // uCrop crops the area the user framed in the crop window, while this stub always
                // takes the centred area, so the offsetX and offsetY passed to onBitmapCropped
                // depend only on the image size and the aspect ratio.
                if (targetAspectRatio > 0) {
                    if (width > height * targetAspectRatio) {
                        cropWidth = Math.round(height * targetAspectRatio);
                    } else {
                        cropHeight = Math.round(width / targetAspectRatio);
                    }
                }
                int offsetX = (width - cropWidth) / 2;
                int offsetY = (height - cropHeight) / 2;
                float scale = 1f;
                if (maxResultImageSizeX > 0 && cropWidth > maxResultImageSizeX) {
                    scale = Math.min(scale, maxResultImageSizeX / (float) cropWidth);
                }
                if (maxResultImageSizeY > 0 && cropHeight > maxResultImageSizeY) {
                    scale = Math.min(scale, maxResultImageSizeY / (float) cropHeight);
                }
                Bitmap cropped = Bitmap.createBitmap(source, offsetX, offsetY, cropWidth, cropHeight);
                if (scale < 1f) {
                    cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropWidth * scale)),
                            Math.max(1, Math.round(cropHeight * scale)), true);
                }
                try (OutputStream out = openOutput(output)) {
                    cropped.compress(compressFormat, compressQuality, out);
                }
                final int resultWidth = cropped.getWidth();
                final int resultHeight = cropped.getHeight();
                mainHandler.post(() -> cropCallback.onBitmapCropped(output, offsetX, offsetY, resultWidth, resultHeight));
            } catch (Throwable t) {
                mainHandler.post(() -> cropCallback.onCropFailure(t));
            }
        }, "ucrop-crop").start();
    }

    private OutputStream openOutput(Uri uri) throws Exception {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        return getContext().getContentResolver().openOutputStream(uri);
    }
}
