// Stand-in for ML Kit's Face (com.google.mlkit:face-detection), which the registry does not
// serve: a detected face with its contours (none unless the detector was asked for them).
package com.google.mlkit.vision.face;

import java.util.Map;

public class Face {

    private final Map<Integer, FaceContour> contours;

    Face(Map<Integer, FaceContour> contours) {
        this.contours = contours;
    }

    /** The contour of that type (a FaceContour constant), or null when it was not detected. */
    public FaceContour getContour(int contourType) {
        return contours.get(contourType);
    }
}
