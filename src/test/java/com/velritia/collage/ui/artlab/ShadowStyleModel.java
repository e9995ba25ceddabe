package com.velritia.collage.ui.artlab;

import com.velritia.collage.util.FileEnDecrypt;
import com.velritia.collage.util.NCNNStyleModel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The ncnn style model for the tests, in place of the native library that isn't here: it accepts any
 * model and paints the photo in its inverse colours, at the photo's size.
 */
@Implements(value = NCNNStyleModel.class, isInAndroidSdk = false)
public class ShadowStyleModel {

    @Implementation
    protected boolean InitNCNNmodelFromArray(byte[] model, byte[] image) {
        return model != null && image != null;
    }

    @Implementation
    protected int[] NCNNStyleTransformInt(int camW, int camH, int[] pixel, int sendW, int sendH) {
        int[] out = new int[camW * camH];
        for (int i = 0; i < out.length; i++) {
            out[i] = pixel[i] ^ 0x00FFFFFF;
        }
        return out;
    }

    /** The model files stay as they are: nothing is decrypted. */
    @Implements(value = FileEnDecrypt.class, isInAndroidSdk = false)
    public static class ShadowFileEnDecrypt {
        @Implementation
        protected static byte[] decryptByte(byte[] data, String key) {
            return data;
        }
    }
}
