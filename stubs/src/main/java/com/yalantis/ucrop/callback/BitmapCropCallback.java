// Stand-in for uCrop's BitmapCropCallback (com.yalantis:ucrop; the served 2.2.0 has a 3-argument
// onBitmapCropped): the result of GestureCropImageView.cropAndSaveImage, on the main thread.
package com.yalantis.ucrop.callback;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface BitmapCropCallback {

    /** offsetX/offsetY: the crop's top-left in the source image; imageWidth/Height: the saved size. */
    void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(@NonNull Throwable t);
}
