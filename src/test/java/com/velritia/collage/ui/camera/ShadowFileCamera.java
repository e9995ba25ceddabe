package com.velritia.collage.ui.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Camera device for the tests: a picture hands over the bytes of the image file named by the
 * system property "camerax.capture.file" (the setting the CameraX stand-in reads too).
 */
@Implements(Camera.class)
public class ShadowFileCamera extends ShadowCamera {

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(System.getProperty("camerax.capture.file")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(data, null);
    }
}
