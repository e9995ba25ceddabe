/*
 * Runs a capture-crop-detect flow on top of the camera base class: a photo taken with the camera
 * or chosen from the album is cropped to 3:4, scanned for a face with ML Kit, and then handed on.
 * Camera shots are saved by the base class and then, on a worker thread, rotated by EXIF,
 * downscaled and mirrored before they reach the crop view. A confirmed crop writes a file whose
 * path is kept in croppedPath, which both detection and the final hand-off read. The camera
 * preview is unbound while the crop or detect layer is open, and is restarted only when neither
 * layer is visible. The launch mode from the intent picks the titles and whether a result is
 * forwarded to CartoonActivity.
 */
package com.velritia.collage.cartoon;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.velritia.collage.ui.common.ConfirmDialog;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;
import com.velritia.photolab.facedetect.CameraXActivity;
import com.velritia.photolab.facedetect.FaceContours;
import com.velritia.photolab.widget.FaceImageView;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceDetectorActivity extends CameraXActivity {

    /**
     * Request code passed to the photo selector and checked again in onActivityResult.
     */
    private static final int REQUEST_SELECT_PHOTO = 102;
    /**
     * Intent extra holding the launch mode; the launchMode methods write 0 to 5, and only 4 and 5
     * change the titles and the result hand-off.
     */
    public static final String KEY_COME_FROM = "key_ComeFrom";
    /**
     * Placeholder sizes until initParams reads the real screen size in onCreate.
     */
    private int screenWidth = 640;
    private int screenHeight = 960;
    /**
     * Height in pixels left below a 3:4 preview after 185dp is reserved; it stays 0 on screens no
     * taller than 4:3.
     */
    private int bottomOffset = 0;
    private RelativeLayout bottomBar;
    private FrameLayout cameraContainer;
    private ImageView swichButton;

    private ImageView detectBackButton;
    private ConstraintLayout detectLayout;

    private LottieAnimationView bottomAnimation;
    private LottieAnimationView scanAnimation;
    private LottieAnimationView cameraAnimation;
    private LottieAnimationView faceAnimation;
    private LottieAnimationView faceBgAnimation;
    private FaceImageView faceImageView;
    private ObjectAnimator translateAnimator;
    private TextView detectTitle;
    private ImageView faceBackButton;

    private boolean isProcessing = false;
    private FrameLayout closeButton;
    private ImageView captureButton;
    private ImageView albumButton;
    private FrameLayout fitBlackLayer;
    private TextView bottomNameText;

    /**
     * Launch mode read from KEY_COME_FROM; it stays 0 when the extra is absent.
     */
    private int comeFrom = 0;

    private Bitmap.CompressFormat compressFormat = UCropActivity.DEFAULT_COMPRESS_FORMAT;
    private FrameLayout loadingContainer;
    private ConstraintLayout cropLayout;
    /**
     * JPEG or PNG quality handed to uCrop when the crop is saved.
     */
    private int compressQuality = 90;

    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView cropOverlayView;
    /**
     * File path of the last confirmed crop; it is set in onBitmapCropped before startDetection
     * decodes it and finishWithResult forwards it.
     */
    private String croppedPath;
    /**
     * Receives image-load events from the crop view: success reveals the image and removes the
     * spinner that loadImage showed, and failure removes the spinner and shows a toast.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            cropImageView.setVisibility(View.VISIBLE);
            hideLoading();
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            hideLoading();
            Toast.makeText(FaceDetectorActivity.this, R.string.process_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onScale(float v) {
        }

        @Override
        public void onRotate(float v) {
        }

    };

    /**
     * Sends taps on the camera controls to their actions through a debounced listener, so a quick
     * double tap does not capture twice or toggle the camera twice.
     */
    DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.lsq_closeButton:
                    closeActivity();
                    break;
                case R.id.lsq_switchButton:
                    switchCamera();
                    break;
                case R.id.lsq_ratioButton:
                    adjustPreviewRatio();
                    break;
                case R.id.lsq_captureButton:
                    takePhoto();
                    break;
                case R.id.lsq_albumButton:
                    openAlbum();
                    break;
            }
        }
    };

    /**
     * Thread pool that runs processPhoto, keeping bitmap decoding, scaling and file writing off
     * the main thread.
     */
    ExecutorService executor2 = Executors.newCachedThreadPool();

    private void switchCamera() {
        toggleCamera();
    }

    private void hideCropLayout() {
        cropLayout.setVisibility(View.GONE);
    }

    private void hideDetectLayout() {
        if (detectLayout != null) {
            detectLayout.setVisibility(View.GONE);
        }
    }
    private void initCropViews() {
        loadingContainer = findViewById(R.id.loading_container);
        cropLayout = findViewById(R.id.layout_crop);

        cropView = findViewById(R.id.ucrop_view);
        cropImageView = cropView.getCropImageView();
        cropOverlayView = cropView.getOverlayView();

        findViewById(R.id.btn_cancel).setOnClickListener(view -> onCropCancelClick(view));
        findViewById(R.id.btn_ok).setOnClickListener(view -> onCropOkClick(view));
    }

    private void initDetectViews() {
        detectTitle = findViewById(R.id.tv_detect_title);
        faceBackButton = findViewById(R.id.btn_face_back);
        faceBackButton.setOnClickListener(view -> onDetectBackClick(view));

        detectLayout = findViewById(R.id.layout_detect);
        faceImageView = findViewById(R.id.iv_face);

        detectBackButton = findViewById(R.id.btn_detect_back);

        faceBgAnimation = findViewById(R.id.iv_face_bg);
        cameraAnimation = findViewById(R.id.lottie_cam);
        faceAnimation = findViewById(R.id.lottie_face);
        scanAnimation = findViewById(R.id.lottie_scan);
        bottomAnimation = findViewById(R.id.lottie_bottom);

        detectBackButton.setOnClickListener(view -> onDetectCancelClick(view));

        setTitleForMode();
    }

    /**
     * Runs on the main thread after processPhoto has written the corrected bitmap, and feeds that
     * file into the crop view.
     */
    private void onPhotoFile(File f) {
        Uri uri = Uri.fromFile(f);
        loadImage(uri);
    }

    /**
     * Runs on executor2; decodes the saved shot, applies EXIF rotation, the size cap and the
     * front-camera mirror in one matrix, writes a temp file and returns to the main thread with
     * it.
     */
    private void processPhoto(Uri uri) {
        try {
            final Bitmap bitmap = BitmapUtils.decodeBitmapFile(new File(uri.getPath()).getAbsolutePath());
            if (bitmap == null) {
                return;
            }

            // Scale down so that the shorter side is at most 960 px
            final int scaleDivider = 960;
            float scale;
            // Example: a 3000x4000 shot has a shorter side of 3000, so scale is 960/3000 = 0.32
            // and the result is 960x1280; a 720x960 shot keeps scale 1.
            if (Math.min(bitmap.getWidth(), bitmap.getHeight()) > scaleDivider) {
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                scale = scaleDivider / (float) (size);
            } else {
                scale = 1;
            }

            final Matrix matrix = new Matrix();
            // Rotation comes first, so the scale and the mirror act on the picture as it appears
            // upright.
            int orientation = getExifRotation(uri.getPath());
            matrix.postRotate(orientation);
            matrix.postScale(scale, scale);
            // The front camera gives a mirrored image, so it is flipped horizontally to match the
            // preview the user saw.
            if (useFrontCamera) {
                matrix.postScale(-1, 1);
            }
            // With filter set to true the scaled pixels are smoothed instead of being sampled from
            // the nearest neighbour.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            final File fp = PhotoFileUtils.saveTempBitmap(rotatedBitmap);
            runOnUiThread(() -> onPhotoFile(fp));

        } catch (Exception ex) {
            // Any failure during decoding or saving is only logged and reported with a toast on
            // the main thread; the camera stays unbound.
            ex.printStackTrace();
            runOnUiThread(() -> Toast.makeText(FaceDetectorActivity.this, R.string.process_failed, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Closing the crop layer restarts the camera only if the detect layer is also hidden.
     */
    private void onCropCancelClick(View v) {
        hideCropLayout();
        resumeCameraIfIdle();
    }

    private void onCropOkClick(View v) {
        cropImage();
    }

    /**
     * Back from the detect layer clears the face view and returns to the live camera.
     */
    private void onDetectBackClick(View v) {
        hideDetectLayout();
        faceImageView.reset();
        resumeCameraIfIdle();

    }

    /**
     * Unlike onDetectBackClick, this hides the detect layer without restarting the camera.
     */
    private void onDetectCancelClick(View v) {
        faceImageView.reset();
        hideDetectLayout();
    }

    private void hideDetectLayoutDelayed() {
        hideDetectLayout();
    }

    /**
     * Called by faceImageView when its face display finishes. Modes 4 and 5 open CartoonActivity
     * with the file URI of the crop (mode 5 also passes the BANNER tag), while every other mode
     * just closes.
     */
    private void finishWithResult() {
        if (croppedPath != null) {
            Uri outputUri = Uri.fromFile(new File(croppedPath));
            final String path = outputUri.toString();

            switch (comeFrom) {
                case 4:
                    CartoonActivity.start2(this, path,"");
                    break;
                case 5:
                    CartoonActivity.start2(this, path, "BANNER");
                    break;
            }
        }
        faceImageView.reset();
        // The detect layer is hidden 1.5 s later through the view's message queue, after finish
        // has been requested.
        faceImageView.postDelayed(() -> hideDetectLayoutDelayed(), 1500);
        finish();
    }

    /**
     * Takes the first face ML Kit returned, shifts the image view so that face moves toward the
     * vertical middle, and gives the face view its contours; no face, or contours that cannot be
     * built, leads to the failure dialog.
     */
    private void onFacesDetected(Bitmap bitmap, final List<Face> faces) {
        scanAnimation.setVisibility(View.INVISIBLE);
        scanAnimation.pauseAnimation();
        if (faces == null || faces.size() == 0) {
            showFailureDialog();
            return;
        }

        final Face face = faces.get(0);
        final FaceContour faceContour = face.getContour(FaceContour.FACE);
        final FaceContours contours = FaceContours.fromFace(face);
        if (contours == null) {
            showFailureDialog();
            return;
        }

        // Points of the face outline are sorted by y so that the first and last entries are the
        // highest and lowest points of the face.
        List<PointF> eyeBrowPoints = new ArrayList<>(faceContour.getPoints());
        Collections.sort(eyeBrowPoints, new Comparator<PointF>() {
            @Override
            public int compare(PointF o1, PointF o2) {
                float yDiff = o1.y - o2.y;
                if (Math.abs(yDiff) < 0.001) {
                    return 0;
                }

                return o1.y > o2.y ? 1 : -1;
            }
        });

        final float yy1 = eyeBrowPoints.get(0).y;
        final float yy2 = eyeBrowPoints.get(eyeBrowPoints.size() - 1).y;
        // The face centre is halfway between the top and bottom of its outline, in bitmap pixels.
        final float faceY = (yy1 + yy2) / 2;

        // Move the face towards the vertical center, limited to the image's extra height
        float translationY = bitmap.getHeight() / 2f - faceY;
        float range = (bitmap.getHeight() - bitmap.getWidth()) / 2f;
        if (Math.abs(translationY) > range) {
            translationY = translationY > 0 ? range : -range;
        }

        // Bitmap pixels become view pixels through the width ratio: with a 1080 px wide view, 120
        // * 1080 / 720 = 180 px.
        translationY = translationY * faceImageView.getWidth() / bitmap.getWidth();
        translateAnimator = ObjectAnimator.ofFloat(faceImageView, "translationY", translationY);
        translateAnimator.setDuration(350);
        translateAnimator.start();

        faceImageView.setFaceInfo(contours);
    }

    private void onDetectFailed(Exception e) {
        e.printStackTrace();
        showFailureDialog();
    }

    /**
     * Builds a detector client for the given options and routes its result: success goes to
     * onFacesDetected with the bitmap the image came from, failure goes to the failure dialog.
     */
    private void detectFaces(FaceDetectorOptions options, InputImage image, final Bitmap bitmap) {
        FaceDetector detector = FaceDetection.getClient(options);
        detector.process(image)
                .addOnSuccessListener(faces -> onFacesDetected(bitmap, faces))
                .addOnFailureListener(e -> onDetectFailed(e))
                .addOnCompleteListener(new OnCompleteListener<List<Face>>() {
                    @Override
                    public void onComplete(@NonNull Task<List<Face>> task) {
                    }
                });
    }

    /**
     * Reads the screen size and launch mode, then works out bottomOffset. Example: on a 1080x2340
     * screen a 3:4 preview is 1440 px tall, leaving 900 px; if dp2px(185) returns 555,
     * bottomOffset is 345.
     */
    private void initParams() {
        screenWidth = (int) DensityUtil.getScreenWidth(this);
        screenHeight = (int) DensityUtil.getScreenHeight(this);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(KEY_COME_FROM)) {
                comeFrom = intent.getIntExtra(KEY_COME_FROM, 0);
            }
        }
        if (screenHeight > 4f * screenWidth / 3) {
            bottomOffset = (int) ((screenHeight - 4f * screenWidth / 3) - DensityUtil.dp2px(185));
        }
    }

    /**
     * Sets up a fixed 3:4 crop box with a 2x2 grid and 30dp padding; the user can zoom but not
     * rotate, and the saved image is capped at 960 px per side.
     */
    private void setupCropView() {

        int padding = DensityUtil.dp2px(30);


        cropOverlayView.setFreestyleCropMode(OverlayView.FREESTYLE_CROP_MODE_DISABLE);
        cropOverlayView.setPadding(padding, padding, padding, padding);

        cropOverlayView.setDimmedColor(getResources().getColor(R.color.black_transparent36));
        cropOverlayView.setCircleDimmedLayer(false);
        cropOverlayView.setShowCropFrame(true);
        cropOverlayView.setCropFrameColor(getResources().getColor(R.color.ucrop_color_default_crop_frame));

        cropOverlayView.setCropFrameStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width));
        cropOverlayView.setShowCropGrid(true);
        cropOverlayView.setCropGridRowCount(2);
        cropOverlayView.setCropGridColumnCount(2);
        cropOverlayView.setCropGridColor(getResources().getColor(R.color.ucrop_color_default_crop_grid));

        cropOverlayView.setCropGridStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width));

        cropImageView.setVisibility(View.VISIBLE);
        cropImageView.setTargetAspectRatio((float) 3 / 4);
        cropImageView.setMaxResultImageSizeX(960);
        cropImageView.setMaxResultImageSizeY(960);
        cropImageView.setPadding(padding, padding, padding, padding);
        cropImageView.setTransformImageListener(transformListener);
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);

    }

    /**
     * After the reset the child views are read again from cropView and set up from scratch, so the
     * listener, ratio and limits are applied to the views in use now.
     */
    private void resetCropView() {
        cropView.resetCropImageView();

        cropImageView = cropView.getCropImageView();
        cropOverlayView = cropView.getOverlayView();
        setupCropView();
    }

    /**
     * Only one screen is active at a time: the camera restarts only when neither the detect layer
     * nor the crop layer is showing.
     */
    private void resumeCameraIfIdle() {
        boolean faceLayoutShow = detectLayout.getVisibility() == View.VISIBLE;
        boolean cropLayoutShow = cropLayout.getVisibility() == View.VISIBLE;
        if (!faceLayoutShow && !cropLayoutShow) {
            startCamera();
        }
    }

    /**
     * Modes 4 and 5 replace the titles on both the camera bar and the detect layer; bottomNameText
     * must be bound first, which onCreate ensures by calling onStartError before initDetectViews.
     */
    private void setTitleForMode() {
        if (comeFrom == 4 || comeFrom == 5) {
            bottomNameText.setText(R.string.item_title_cartoon);
            detectTitle.setText(R.string.item_title_cartoon);
        }
    }

    private void showCropLayout() {
        cropLayout.setVisibility(View.VISIBLE);
    }

    private void showDetectLayout() {
        if (detectLayout != null) {
            detectLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both dialog buttons do the same thing: close the detect layer and go back to the camera if
     * nothing else is open.
     */
    private void showFailureDialog() {

        ConfirmDialog.showTitled(getSupportFragmentManager(),
                "failed",
                "Analyse failed", "Select photos that don't contain faces will fail to predict.", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        hideDetectLayout();
                        resumeCameraIfIdle();
                    }

                    @Override
                    public void onCancel() {
                        hideDetectLayout();
                        resumeCameraIfIdle();
                    }
                });
    }

    public void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Four Lottie views loop without end; the scan animation plays once and then repeats twice,
     * and onFacesDetected hides it when the result arrives.
     */
    private void startAnimations() {
        faceBgAnimation.setAnimation("circle/data.json");
        faceBgAnimation.setRepeatMode(ValueAnimator.RESTART);
        faceBgAnimation.setRepeatCount(ValueAnimator.INFINITE);
        faceBgAnimation.playAnimation();

        cameraAnimation.setImageAssetsFolder("camera/images");
        cameraAnimation.setAnimation("camera/data.json");
        cameraAnimation.setRepeatMode(ValueAnimator.RESTART);
        cameraAnimation.setRepeatCount(ValueAnimator.INFINITE);
        cameraAnimation.playAnimation();

        faceAnimation.setImageAssetsFolder("face_detect/images");
        faceAnimation.setAnimation("face_detect/data.json");
        faceAnimation.setRepeatMode(ValueAnimator.RESTART);
        faceAnimation.setRepeatCount(ValueAnimator.INFINITE);
        faceAnimation.playAnimation();

        bottomAnimation.setImageAssetsFolder("detect_bottom/images");
        bottomAnimation.setAnimation("detect_bottom/data.json");
        bottomAnimation.setRepeatMode(ValueAnimator.RESTART);
        bottomAnimation.setRepeatCount(ValueAnimator.INFINITE);
        bottomAnimation.playAnimation();

        scanAnimation.setImageAssetsFolder("scan_camera/images");
        scanAnimation.setAnimation("scan_camera/data.json");
        scanAnimation.setRepeatMode(ValueAnimator.RESTART);
        scanAnimation.setRepeatCount(2);
        scanAnimation.playAnimation();
        scanAnimation.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the confirmed crop, shows the detect layer with its animations, clears what the face
     * view held before, and starts detection one second later.
     */
    private void startDetection() {
        Bitmap bitmap = BitmapUtils.decodeBitmapFromPath(croppedPath);
        if (bitmap == null) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            return;
        }

        showDetectLayout();
        startAnimations();

        // Any slide from an earlier face is stopped and its offset cleared, so the new image
        // starts in its default position.
        if (translateAnimator != null) {
            translateAnimator.cancel();
        }
        faceImageView.setTranslationY(0);
        faceImageView.reset();
        faceImageView.setImageBitmap(bitmap);
        faceImageView.setBackgroundColor(Color.TRANSPARENT);
        faceImageView.setListener(() -> finishWithResult());

        final int lightingPadding = 0;
        // The second argument of InputImage.fromBitmap is the rotation in degrees; 0 means ML Kit
        // reads the pixels as they are.
        final InputImage inputImage = InputImage.fromBitmap(bitmap, lightingPadding);
        final FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .build();

        // The Handler is created on the calling thread, so the detector is started on that thread
        // one second later.
        new Handler().postDelayed(() -> detectFaces(options, inputImage, bitmap), 1000);
    }

    /**
     * Each launchMode method starts this activity with its number in KEY_COME_FROM.
     */
    public static void launchMode0(Activity activity) {
        Intent intent = new Intent(activity, FaceDetectorActivity.class);
        intent.putExtra(FaceDetectorActivity.KEY_COME_FROM, 0);
        activity.startActivity(intent);
    }

    public static void launchMode2(Activity activity) {
        Intent intent = new Intent(activity, FaceDetectorActivity.class);
        intent.putExtra(FaceDetectorActivity.KEY_COME_FROM, 2);
        activity.startActivity(intent);
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees clockwise; a file that cannot be
     * read, a missing tag, or the mirrored and transposed values all give 0.
     */
    private int getExifRotation(String filePath) {
        int rotation = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif == null) {
            return rotation;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        return rotation;
    }

    public static void launchMode4(Activity activity) {
        Intent intent = new Intent(activity, FaceDetectorActivity.class);
        intent.putExtra(FaceDetectorActivity.KEY_COME_FROM, 4);
        activity.startActivity(intent);
    }
    /**
     * Pauses the scan, face, camera and face background animations when the activity is destroyed.
     */
    private void stopAnimations() {
        scanAnimation.pauseAnimation();
        faceAnimation.pauseAnimation();
        cameraAnimation.pauseAnimation();
        faceBgAnimation.pauseAnimation();
    }

    public static void launchMode5(Activity activity) {
        Intent intent = new Intent(activity, FaceDetectorActivity.class);
        intent.putExtra(FaceDetectorActivity.KEY_COME_FROM, 5);
        activity.startActivity(intent);
    }

    private void cleanTempFiles() {
        PhotoFileUtils.clearCropCacheDir();
    }

    public static void launchMode1(Activity activity) {
        Intent intent = new Intent(activity, FaceDetectorActivity.class);
        intent.putExtra(FaceDetectorActivity.KEY_COME_FROM, 1);
        activity.startActivity(intent);
    }

    public static void launchMode3(Activity activity) {
        Intent intent = new Intent(activity, FaceDetectorActivity.class);
        intent.putExtra(FaceDetectorActivity.KEY_COME_FROM, 3);
        activity.startActivity(intent);
    }

    /**
     * Shared entry for camera shots and album picks: stops the camera, clears any earlier image
     * from the crop view, and loads the URI with a fresh temp file as the crop output.
     */
    private void loadImage(Uri uri) {
        unbindCamera();

        if (cropImageView.getViewBitmap() != null) {
            resetCropView();
        }

        Uri outputUri = Uri.fromFile(new File(newTempFilePath()));
        try {
            // A failure to start loading is only logged; the spinner and crop layer are still
            // shown, and load failures reported later go to transformListener.
            cropImageView.setImageUri(uri, outputUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        showLoading();
        showCropLayout();
    }

    /**
     * Names files in the crop cache dir by the current time in milliseconds; the dir is emptied in
     * onCreate.
     */
    private String newTempFilePath() {
        return PhotoFileUtils.getCropCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }


    private void openAlbum() {
        NewSinglePhotoSelectorActivity.startForResult(this, REQUEST_SELECT_PHOTO);
    }

    private void takePhoto() {
        takePicture();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Fixes the preview at a 3:4 height for the screen width and sizes the black filler below it
     * to bottomOffset. The name label is hidden when that filler is under 40dp, because it would
     * not fit.
     */
    private void adjustPreviewRatio() {

        int newBottomHeight = bottomOffset ;
        bottomBar.setBackgroundColor(getResources().getColor(R.color.white));

        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        // Integer arithmetic: a 1080 px wide screen gives 1080 * 4 / 3 = 1440 px.
        previewParams.height = (int) (screenWidth * 4 / 3);
        previewView.requestLayout();

        RelativeLayout.LayoutParams blackFrameParams = (RelativeLayout.LayoutParams) fitBlackLayer.getLayoutParams();
        blackFrameParams.height = newBottomHeight;
        fitBlackLayer.requestLayout();

        if (newBottomHeight < DensityUtil.dp2px(40)) {
            bottomNameText.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    protected void onPhotoSaved(@NonNull Uri outputFileUri) {
        DebugLog2.logFormatted("zzz", "didFinishTakePhoto uri = " + outputFileUri.getPath());
        executor2.execute(() -> processPhoto(outputFileUri));
    }

    @NonNull
    @Override
    protected String createOutputPath() {
        return newTempFilePath();
    }

    /**
     * Forces the front camera and binds the camera screen's views and tap handlers; onCreate calls
     * this before startCamera, which needs previewView.
     */
    @Override
    protected void onStartError() {
        useFrontCamera = true;

        previewView = findViewById(R.id.preview_view);
        cameraContainer = findViewById(R.id.ly_camera_container);
        bottomBar = findViewById(R.id.lsq_bottomBar);
        closeButton = findViewById(R.id.lsq_closeButton);
        swichButton = findViewById(R.id.lsq_switchButton);
        captureButton = findViewById(R.id.lsq_captureButton);
        albumButton = findViewById(R.id.lsq_albumButton);
        fitBlackLayer = findViewById(R.id.ly_fit_black);
        bottomNameText = findViewById(R.id.tv_bottom_name);

        closeButton.setOnClickListener(clickListener);
        swichButton.setOnClickListener(clickListener);
        captureButton.setOnClickListener(clickListener);
        albumButton.setOnClickListener(clickListener);

        // Waits for the first layout pass so the container has a size, then removes itself so the
        // preview is sized only once.
        cameraContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cameraContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustPreviewRatio();
            }
        });
    }

    public void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_SELECT_PHOTO) {
            if (intent == null) {
                return;
            }

            String uriStr = intent.getStringExtra("RequestUriString");
            if (!TextUtils.isEmpty(uriStr)) {
                Uri uri = Uri.parse(uriStr);
                loadImage(uri);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_detector);

        // Order matters: screen size and mode first, then the camera views, then the detect views
        // whose titles use bottomNameText, then the crop views and their setup.
        initParams();
        onStartError();
        startCamera();

        initDetectViews();
        initCropViews();
        setupCropView();

        // Files left in the editor and crop cache dirs by earlier runs are deleted on each start.
        PhotoFileUtils.clearPhotoEditorDir();
        cleanTempFiles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimations();
        if (translateAnimator != null) {
            translateAnimator.cancel();
            translateAnimator = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen restarts the camera unless a crop or detection is still on
        // display.
        resumeCameraIfIdle();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The camera is released whenever the activity leaves the screen; onResume binds it again.
        unbindCamera();
    }

    /**
     * Saves the visible crop area to the output file given in loadImage; on success its path is
     * stored before detection starts, and the crop layer is then hidden.
     */
    protected void cropImage() {
        cropImageView.cropAndSaveImage(compressFormat, compressQuality,
                new com.yalantis.ucrop.callback.BitmapCropCallback() {
                    @Override
                    public void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                        croppedPath = resultUri.getPath();
                        startDetection();
                        hideCropLayout();
                    }

                    @Override
                    public void onCropFailure(@NonNull Throwable t) {
                        Toast.makeText(FaceDetectorActivity.this, R.string.process_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
