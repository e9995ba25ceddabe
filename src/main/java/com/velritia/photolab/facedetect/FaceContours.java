package com.velritia.photolab.facedetect;

import android.graphics.PointF;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.ArrayList;

/**
 * Face face contour various types
 */
public class FaceContours {

    private ArrayList<PointF> allPoints;
    private ArrayList<PointF> faceOval;
    private ArrayList<PointF> leftEyebrowTop;
    private ArrayList<PointF> leftEyebrowBottom;
    private ArrayList<PointF> rightEyebrowTop;
    private ArrayList<PointF> rightEyebrowBottom;
    private ArrayList<PointF> leftEye;
    private ArrayList<PointF> rightEye;
    // the upper lip most top contours
    private ArrayList<PointF> upperLipTop;
    // the upper lip most bottom contours
    private ArrayList<PointF> upperLipBottom;
    // the lower lip most top contours
    private ArrayList<PointF> lowerLipTop;
    // the lower lip most bottom contours
    private ArrayList<PointF> lowerLipBottom;

    private ArrayList<PointF> noseBridge;
    private ArrayList<PointF> noseBottom;


    /**
     * Each contour is copied into a new list, but the PointF objects are shared with the Face.
     * Returns null when the face lacks any of the thirteen contours.
     */
    public static FaceContours fromFace(Face face) {

        FaceContours contours = new FaceContours();
        FaceContour fOvalContour = face.getContour(FaceContour.FACE);
        if (fOvalContour != null) {
            contours.faceOval = new ArrayList<>(fOvalContour.getPoints());
        }

        FaceContour leftEyebrowTopContour = face.getContour(FaceContour.LEFT_EYEBROW_TOP);
        if (leftEyebrowTopContour != null) {
            contours.leftEyebrowTop = new ArrayList<>(leftEyebrowTopContour.getPoints());
        }

        FaceContour leftEyebrowBottomContour = face.getContour(FaceContour.LEFT_EYEBROW_BOTTOM);
        if (leftEyebrowBottomContour != null) {
            contours.leftEyebrowBottom = new ArrayList<>(leftEyebrowBottomContour.getPoints());
        }

        FaceContour rightEyebrowTopContour = face.getContour(FaceContour.RIGHT_EYEBROW_TOP);
        if (rightEyebrowTopContour != null) {
            contours.rightEyebrowTop = new ArrayList<>(rightEyebrowTopContour.getPoints());
        }

        FaceContour rightEyebrowBottomContour = face.getContour(FaceContour.RIGHT_EYEBROW_BOTTOM);
        if (rightEyebrowBottomContour != null) {
            contours.rightEyebrowBottom = new ArrayList<>(rightEyebrowBottomContour.getPoints());
        }

        FaceContour leftEyeContour = face.getContour(FaceContour.LEFT_EYE);
        if (leftEyeContour != null) {
            contours.leftEye = new ArrayList<>(leftEyeContour.getPoints());
        }

        FaceContour rightEyeContour = face.getContour(FaceContour.RIGHT_EYE);
        if (rightEyeContour != null) {
            contours.rightEye = new ArrayList<>(rightEyeContour.getPoints());
        }

        FaceContour upperLipTopContour = face.getContour(FaceContour.UPPER_LIP_TOP);
        if (upperLipTopContour != null) {
            contours.upperLipTop = new ArrayList<>(upperLipTopContour.getPoints());
        }

        FaceContour upperLipBottomContour = face.getContour(FaceContour.UPPER_LIP_BOTTOM);
        if (upperLipBottomContour != null) {
            contours.upperLipBottom = new ArrayList<>(upperLipBottomContour.getPoints());
        }

        FaceContour lowerLipTopContour = face.getContour(FaceContour.LOWER_LIP_TOP);
        if (lowerLipTopContour != null) {
            contours.lowerLipTop = new ArrayList<>(lowerLipTopContour.getPoints());
        }

        FaceContour lowerLipBottomContour = face.getContour(FaceContour.LOWER_LIP_BOTTOM);
        if (lowerLipBottomContour != null) {
            contours.lowerLipBottom = new ArrayList<>(lowerLipBottomContour.getPoints());
        }

        FaceContour noseBridgeContour = face.getContour(FaceContour.NOSE_BRIDGE);
        if (noseBridgeContour != null) {
            contours.noseBridge = new ArrayList<>(noseBridgeContour.getPoints());
        }

        FaceContour noseBottomContour = face.getContour(FaceContour.NOSE_BOTTOM);
        if (noseBottomContour != null) {
            contours.noseBottom = new ArrayList<>(noseBottomContour.getPoints());
        }

        if (contours.faceOval == null || contours.leftEyebrowTop == null || contours.leftEyebrowBottom == null
                || contours.rightEyebrowTop == null || contours.rightEyebrowBottom == null || contours.leftEye == null
                || contours.rightEye == null || contours.upperLipTop == null || contours.upperLipBottom == null
                || contours.lowerLipTop == null || contours.lowerLipBottom == null || contours.noseBridge == null
                || contours.noseBottom == null) {
            return null;
        }

        // allPoints holds the same PointF objects as the per-contour lists, so changing a point
        // through one list changes it in the other.
        contours.allPoints = new ArrayList<>();
        contours.allPoints.addAll(contours.faceOval);
        contours.allPoints.addAll(contours.leftEyebrowTop);
        contours.allPoints.addAll(contours.leftEyebrowBottom);
        contours.allPoints.addAll(contours.rightEyebrowTop);
        contours.allPoints.addAll(contours.rightEyebrowBottom);
        contours.allPoints.addAll(contours.leftEye);
        contours.allPoints.addAll(contours.rightEye);

        // Lips are appended in the order upper-bottom, lower-top, upper-top, lower-bottom, which
        // differs from the field order. Index ranges in allPoints follow this order. If faceOval
        // has 36 points, leftEyebrowTop starts at index 36.
        contours.allPoints.addAll(contours.upperLipBottom);
        contours.allPoints.addAll(contours.lowerLipTop);
        contours.allPoints.addAll(contours.upperLipTop);
        contours.allPoints.addAll(contours.lowerLipBottom);

        contours.allPoints.addAll(contours.noseBridge);
        contours.allPoints.addAll(contours.noseBottom);

        return contours;
    }

    /**
     * Returns the internal list itself, not a copy. On an instance from fromFace every getter
     * returns non-null. A FaceContours made with new has all lists null.
     */
    public ArrayList<PointF> getAllPoints() {
        return allPoints;
    }

    public ArrayList<PointF> getFaceOval() {
        return faceOval;
    }

    public ArrayList<PointF> getLeftEyebrowBottom() {
        return leftEyebrowBottom;
    }

    public ArrayList<PointF> getLeftEyebrowTop() {
        return leftEyebrowTop;
    }

    public ArrayList<PointF> getLeftEye() {
        return leftEye;
    }

    public ArrayList<PointF> getLowerLipBottom() {
        return lowerLipBottom;
    }

    public ArrayList<PointF> getLowerLipTop() {
        return lowerLipTop;
    }

    public ArrayList<PointF> getNoseBottom() {
        return noseBottom;
    }

    public ArrayList<PointF> getNoseBridge() {
        return noseBridge;
    }

    public ArrayList<PointF> getRightEyebrowBottom() {
        return rightEyebrowBottom;
    }

    public ArrayList<PointF> getRightEyebrowTop() {
        return rightEyebrowTop;
    }

    public ArrayList<PointF> getRightEye() {
        return rightEye;
    }

    public ArrayList<PointF> getUpperLipBottom() {
        return upperLipBottom;
    }

    public ArrayList<PointF> getUpperLipTop() {
        return upperLipTop;
    }
}
