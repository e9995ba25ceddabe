// Stand-in for ML Kit's FaceDetection entry point (com.google.mlkit:face-detection), which the
// registry does not serve.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
