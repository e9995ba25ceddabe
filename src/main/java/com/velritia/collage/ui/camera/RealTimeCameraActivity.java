/*
 * Runs a full-screen filtered camera screen. It sets up the GL camera surface through the base
 * capture activity, builds a toolbar, a guide grid and a sliding filter panel, and turns each
 * captured JPEG into photo files that it hands to a preview screen. Filter groups load first from
 * a bundled JSON asset and then from a remote config; clicking a group opens its filter strip, and
 * picking a filter updates the live preview and records selectedFilterId for capture. Capture runs
 * on a background executor and reads the ratio, ratio scale and filter state that UI handlers
 * write. onCreate must measure the screen before it builds views and camera settings, and onResume
 * empties both photo path lists.
 */
package com.velritia.collage.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.velritia.collage.filter.BeautyFilterRegistry;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.filter.CustomFilterMaterialActivity;
import com.velritia.collage.ui.custom.filter.view.CVFilterFolderScrollView;
import com.velritia.collage.ui.custom.filter.view.CVFilterScrollView;
import com.velritia.collage.ui.tusdk.PhotosPreviewActivity;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.export.CameraCaptureActivity;
import jp.co.cyberagent.android.gpuimage.export.CameraUtils;
import jp.co.cyberagent.android.gpuimage.n.t.x.PresetFactory;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

import org.json.JSONObject;

public class RealTimeCameraActivity extends CameraCaptureActivity implements CameraGLSurfaceView.CaptureCallback, CameraGLSurfaceView.OperateCallback, SeekBar.OnSeekBarChangeListener, CVFilterFolderScrollView.FolderItemClickListener {
    private FrameLayout cameraContainer;
    private RelativeLayout filterConfigLayout;
    private RelativeLayout filterContentLayout;
    private FrameLayout filterConfigView;
    private FrameLayout fitBlackLayout;
    private RelativeLayout bottomBar;

    // Bottom bar buttons
    private ImageView closeButton;
    private ImageView ratioButton;
    private ImageView guideLineButton;
    private ImageView flashButton;
    private ImageView switchButton;
    private ImageView captureButton;
    private FrameLayout filterButton;
    private FrameLayout filterBackButton;
    private ImageView filterIcon;
    private ImageView filterBackIcon;
    private TextSeekBar filterSeekBar;
    private CVFilterScrollView filterScrollView;
    private CVFilterFolderScrollView filterGroupScrollView;
    private FrameLayout subFilterContainer;

    private TGuideGridView guideLineView;
    /**
     * Soften preset used for the live preview at startup, for the soften pass on every capture,
     * and as the value that onFilterSelected restores when position 0 is chosen.
     */
    private final PresetFactory.FilterType defaultFilterType = PresetFactory.FilterType.BEAUTYCAM_FILTER_SOFTEN;
    /**
     * Extra preset applied at capture only when it is non-null and differs from defaultFilterType;
     * it stays null until the position-0 entry is picked, which sets it back to the default.
     */
    private PresetFactory.FilterType operationArea;
    /**
     * Placeholder sizes; initScreenSize overwrites both with the real display size before any
     * layout or ratio math runs.
     */
    private int screenWidth = 640;
    private int screenHeight = 960;
    private int previewWidth = 640;
    private int previewHeight = 640;
    /**
     * Height given to the black filler under a non-fullscreen preview, computed once in
     * initScreenSize and 0 on screens no taller than 4:3.
     */
    private int leftoverHeight = 0;
    /**
     * Starts at 0.9 to match the seek bar's initial progress of 90 out of 100.
     */
    private float filterLevel = 0.9F;
    private float softenLevel = 0.7F;
    /**
     * Id of the filter picked in the strip: -1 before any pick, 0 after the position-0 entry;
     * capture applies a FilterManager filter only when this is above 0.
     */
    private int selectedFilterId = -1;
    private int pendingGroupId = -1;

    private ArrayList<FilterGroup> groupInfos = new ArrayList<FilterGroup>();
    private int flashModeIndex = 0;
    private boolean guideLineVisible = false;
    /**
     * Starts at fullscreen so that the single toggleRatio call after the first layout moves it to
     * 4:3, which matches the ratio initCameraSettings sets on the camera view.
     */
    private CameraGLSurfaceView.PreviewRatio previewRatio = CameraGLSurfaceView.PreviewRatio.Ratio_fullscreen;
    /**
     * Passed to getFilterProgram at capture: 0.75 for 4:3, 1.0 for 1:1, and
     * screenWidth/screenHeight for fullscreen, e.g. 1080/2160 gives 0.5.
     */
    private float ratioScale = 1.0f;
    private ArrayList<PresetFactory.FilterType> filterTypes = new ArrayList<PresetFactory.FilterType>();

    /**
     * Parallel to processedPhotoPaths: entry i of each list belongs to the same shot, so every add
     * and remove must touch both lists at the same index.
     */
    private ArrayList<String> rawPhotoPaths = new ArrayList<String>();
    private ArrayList<String> processedPhotoPaths = new ArrayList<String>();

    /**
     * Maps the current previewRatio to its toolbar icon; a value matching none of the three
     * branches keeps the fullscreen icon.
     */
    private void updateRatioIcon() {
        int resId = R.mipmap.lsq_style_default_camera_ratio_orgin;
        if (previewRatio == CameraGLSurfaceView.PreviewRatio.Ratio_fullscreen) resId = R.mipmap.lsq_style_default_camera_ratio_orgin;
        else if (previewRatio == CameraGLSurfaceView.PreviewRatio.Ratio_one2one) resId = R.mipmap.lsq_style_default_camera_ratio_1_1;
        else if (previewRatio == CameraGLSurfaceView.PreviewRatio.Ratio_four2three) resId = R.mipmap.lsq_style_default_camera_ratio_3_4;
        ratioButton.setImageResource(resId);
    }

    /**
     * 设置屏幕亮度
     */
    private float originalBrightness = 180.0F;

    /**
     * Saves the window's current brightness into originalBrightness and then sets a new one scaled
     * from 0–255 to 0–1, e.g. 255 gives 1.0 and 128 gives about 0.502; the log prints the saved
     * value, not the new one.
     */
    private void setScreenBrightness(int screenBrightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        originalBrightness = lp.screenBrightness;
        lp.screenBrightness = Float.valueOf(screenBrightness) * (1f / 255f);
        getWindow().setAttributes(lp);
        DebugLog2.logMessage("screenBrightness = " + originalBrightness);
    }

    /**
     * Debounced so that rapid repeat taps, such as on capture or camera switch, do not queue
     * duplicate camera operations; it dispatches on the clicked view's id.
     */
    DebouncedClickListener toolbarClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.lsq_closeButton:
                    closeActivity();
                    break;
                case R.id.lsq_ratioButton:
                    toggleRatio();
                    break;
                case R.id.lsq_guideLineButton:
                    toggleGuideLine();
                    break;
                case R.id.lsq_flashButton:
                    toggleFlashMode();
                    break;
                case R.id.lsq_switchButton:
                    switchCamera();
                    break;
                case R.id.lsq_captureButton:
                    takePhoto();
                    break;
                case R.id.lsq_filterButton:
                    toggleFilterPanel();
                    break;
                case R.id.btn_filter_back:
                    showFilterGroupList();
                    break;
            }
        }
    };

    /**
     * Shows both filter layouts at once and then slides the content up from 100dp below into place
     * over 350ms; it cancels any running slide first because the show and hide animations share
     * slideAnimation.
     */
    private void showFilterPanel() {
        DebugLog2.logMessage("showFilerViewAnimation");
        if (slideAnimation != null) {
            slideAnimation.cancel();
        }
        filterContentLayout.setVisibility(View.VISIBLE);
        filterConfigLayout.setVisibility(View.VISIBLE);
        slideAnimation = new TranslateAnimation(0, 0, DensityUtil.dp2px(this, 100), 0);
        slideAnimation.setFillAfter(false);
        slideAnimation.setDuration(350);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                DebugLog2.logMessage("showFilerViewAnimation onStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                DebugLog2.logMessage("onAnimationEnd onStart");
                // fillAfter is false, so clearing the animation leaves the content at its laid-out
                // position.
                filterContentLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Clears any leftover animation before attaching the new one, so only this slide drives
        // the view.
        filterContentLayout.clearAnimation();
        filterContentLayout.setAnimation(slideAnimation);
    }


    private void showSubFilterContainer() {
        subFilterContainer.setVisibility(View.VISIBLE);
    }

    private void openPhotoPreview() {
        PhotosPreviewActivity.start(this, processedPhotoPaths, rawPhotoPaths);
    }

    /**
     * Does nothing when the base view has no camera open, e.g. when onStop runs before a camera
     * was obtained.
     */
    private void stopCameraPreview() {
        if (cameraView.getCamera() != null) {
            cameraView.getCamera().stopPreview();
        }
    }

    /**
     * Returns the sensor orientation of the first camera whose facing matches the current one. If
     * none matches, info keeps the last camera's data, and with no cameras at all it keeps the
     * CameraInfo default of 0.
     */
    private int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        int lookFor = cameraView.isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == lookFor) {
                break;
            }
        }
        return info.orientation;
    }

    /**
     * Position 0 is the "no extra filter" entry: it resets selectedFilterId to 0 and operationArea
     * to the default, then hides the config view. Tapping the filter that is already selected only
     * toggles the config view, while a new filter is pushed to the preview and its id is recorded
     * for capture.
     */
    private void onFilterSelected(FilterInfo info, int position) {
        if (0 != position) {
            if (info.getFilterId() == selectedFilterId) {// 点滤镜后再点滤镜隐藏参数设置部分
                if (filterConfigView.getVisibility() == View.VISIBLE) {
                    filterConfigView.setVisibility(View.INVISIBLE);
                } else {
                    filterConfigView.setVisibility(View.VISIBLE);
                }
            } else {// 滤镜第一次点击
                {

                    cameraView.setFilter(info, info.getName());

                    selectedFilterId = info.getFilterId();
                }
            }
        } else {
            selectedFilterId = 0;
            operationArea = defaultFilterType;
            cameraView.setFilter(info, info.getName());
            filterConfigView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asset read or parse errors are only printed, so a missing or broken asset leaves the group
     * list as it was.
     */
    private void loadFilterConfigFromAssets() {
        String configJson = null;
        try {
            configJson = AssetUtils.readAssetText(this, "json_filters_config.json");
            if (!TextUtils.isEmpty(configJson)) {
                parseFilterConfig(configJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takePhoto() {
        cameraView.takePicture();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Uses filterConfigLayout as the open/closed flag; during the hide slide it is still VISIBLE
     * until the animation ends, so a tap then runs hideFilterPanel again.
     */
    private void toggleFilterPanel() {
        DebugLog2.logMessage("handleFilterAction");
        if (filterConfigLayout.getVisibility() == View.VISIBLE) {
            hideFilterPanel();
        } else {
            showFilterPanel();
        }
    }

    /**
     * Returns from a single group's filter strip to the group list and closes the parameter view.
     */
    private void showFilterGroupList() {
        hideSubFilterConainer();
        filterConfigView.setVisibility(View.INVISIBLE);
        filterGroupScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * On the back camera with a non-empty mode list, it applies the mode at the current index and
     * then advances the index with wraparound, e.g. a 3-mode list goes 0→1→2→0. On the front
     * camera in a photo state only the index cycles through 0..2 and the icon changes; no mode is
     * sent to the camera.
     */
    private void toggleFlashMode() {
        ArrayList<String> flashModelist = cameraView.getFlashLightList();
        if (flashModelist.size() != 0 && !cameraView.isFrontCamera()) {
            if (flashModelist.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_AUTO);
            } else if (flashModelist.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_OFF);
            } else if (flashModelist.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_ON)) {
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_ON);
            } else if (flashModelist.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_TORCH);
            }
            flashModeIndex++;
            // Re-reads the list size for the modulo, so the index stays inside the list as long as
            // the list does not change between these calls.
            flashModeIndex = flashModeIndex % cameraView.getFlashLightList().size();

            // The icon is chosen from the index after advancing: 2 shows on, 1 shows off, anything
            // else shows auto.
            updateFlashIcon();
        } else {
            if (cameraView.getCaptureState() == CameraGLSurfaceView.CaptureState.STATE_CONTINUOUS_PHOTO || cameraView.getCaptureState() == CameraGLSurfaceView.CaptureState.STATE_TAKE_PHOTO) {
                if (cameraView.isFrontCamera()) {
                    flashModeIndex++;
                    flashModeIndex = flashModeIndex % 3;
                    updateFlashIcon();
                }
            }
        }
    }

    private void toggleGuideLine() {
        guideLineVisible = !guideLineVisible;
        guideLineView.setGuideLineViewState(guideLineVisible);
        guideLineButton.setImageResource(guideLineVisible ? R.mipmap.lsq_style_default_camera_guideline_dn : R.mipmap.lsq_style_default_camera_guideline);
    }

    /**
     * Cycles fullscreen → 4:3 → 1:1 → fullscreen. It sizes the guide grid to the full screen width
     * and a height for the new ratio, resizes the black filler, and passes the ratio to the camera
     * view for both preview and render. With a 1080×2160 screen, 4:3 gives 1080×1440, 1:1 gives
     * 1080×1080 with a 180 top margin, and fullscreen gives 1080×2160.
     */
    private void toggleRatio() {
        int layWidth = screenWidth;
        int layHeight = screenHeight;
        int topMargin = 0;
        int fitBlackHeight = 0;

        if (previewRatio == CameraGLSurfaceView.PreviewRatio.Ratio_fullscreen) {
            previewRatio = CameraGLSurfaceView.PreviewRatio.Ratio_four2three;
            ratioScale = 0.75f;
            layHeight = layWidth * 4 / 3;
            // Non-fullscreen ratios leave space under the preview, so the bar turns white and the
            // filler takes leftoverHeight.
            bottomBar.setBackgroundColor(getResources().getColor(R.color.basic_white));
            fitBlackHeight = leftoverHeight;
        } else if (previewRatio == CameraGLSurfaceView.PreviewRatio.Ratio_one2one) {
            previewRatio = CameraGLSurfaceView.PreviewRatio.Ratio_fullscreen;
            ratioScale = (float) layWidth / layHeight;
            // In fullscreen the preview runs under the bar, so the bar becomes semi-transparent
            // black and the filler collapses to 0.
            bottomBar.setBackgroundColor(getResources().getColor(R.color.black_transparent36));
            fitBlackHeight = 0;
        } else if (previewRatio == CameraGLSurfaceView.PreviewRatio.Ratio_four2three) {
            previewRatio = CameraGLSurfaceView.PreviewRatio.Ratio_one2one;
            ratioScale = 1.0f;
            layHeight = layWidth;
            topMargin = layWidth / 6;
            bottomBar.setBackgroundColor(getResources().getColor(R.color.basic_white));
            fitBlackHeight = leftoverHeight;
        }

        FrameLayout.LayoutParams wp = (FrameLayout.LayoutParams) guideLineView.getLayoutParams();
        wp.width = layWidth;
        wp.height = layHeight;
        wp.topMargin = topMargin;
        guideLineView.requestLayout();

        RelativeLayout.LayoutParams fitBlackParams = (RelativeLayout.LayoutParams) fitBlackLayout.getLayoutParams();
        fitBlackParams.height = fitBlackHeight;
        fitBlackLayout.requestLayout();

        // The camera view's ratio must be set before updateButtonIcons, which reads it back from
        // cameraView to choose light or dark icons.
        cameraView.setPreviewRatio(previewRatio);
        cameraView.setRenderRatio(previewRatio);
        updateRatioIcon();
        updateButtonIcons();
    }

    /**
     * Fills the filter strip with one group's filters and its colour, then shows the strip;
     * callers hide the group list themselves.
     */
    private void showFilterGroup(int groupId) {
        FilterGroup filterGroupInfo = FilterManager.getInstance().findGroupById(groupId);
        filterScrollView.setTextbgColor(filterGroupInfo.hexColor);
        filterScrollView.setFilterData(filterGroupInfo.filterInfos);
        showSubFilterContainer();
    }

    /**
     * The orientation is computed for the facing the camera is about to switch to, which is why
     * isFrontCamera() is negated here.
     */
    private void switchCamera() {
        cameraView.setCamDisplayOrientation(CameraUtils.getDisplayOrientation(this, !cameraView.isFrontCamera()));
        startCameraSwitch();
        cameraView.openCamera(cameraView.isFrontCamera(), false);
        // Clears the taking-photo flag for the newly opened camera.
        cameraView.setIsTakingPhoto(false);
    }

    /**
     * Hides the parameter view at once and slides the content down by 100dp. Both layouts are made
     * invisible only when the slide ends, so the motion stays visible.
     */
    private void hideFilterPanel() {
        DebugLog2.logMessage("hideFilterViewAnimation");
        if (slideAnimation != null) {
            slideAnimation.cancel();
        }
        filterConfigView.setVisibility(View.INVISIBLE);
        slideAnimation = new TranslateAnimation(0, 0, 0, DensityUtil.dp2px(this, 100));
        slideAnimation.setFillAfter(false);
        slideAnimation.setDuration(350);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                DebugLog2.logMessage("hideFilterViewAnimation onStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                DebugLog2.logMessage("hideFilterViewAnimation onEnd");
                filterContentLayout.clearAnimation();
                filterContentLayout.setVisibility(View.INVISIBLE);
                filterConfigLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        filterContentLayout.clearAnimation();
        filterContentLayout.setAnimation(slideAnimation);
    }

    private void hideSubFilterConainer() {
        subFilterContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Pushes the starting state to the camera view: filter level 0.9, soften 0.7, the soften
     * preset, neutral 1.0 colour gains, a preview size equal to the screen, single-photo capture,
     * and a 4:3 preview and render ratio.
     */
    private void initCameraSettings() {
        cameraView.setSoftVirtualOpen(false);
        cameraView.setUseAutoFocus(true);
        cameraView.setFilterLevel(filterLevel);
        cameraView.setSoftenLevel(softenLevel);
        cameraView.setFilterType(defaultFilterType);
        previewWidth = screenWidth;
        previewHeight = screenHeight;
        cameraView.setColorGains(1.0f, 1.0f, 1.0f);
        cameraView.setPreviewSize(previewWidth, previewHeight);
        cameraView.setCaptureState(CameraGLSurfaceView.CaptureState.STATE_TAKE_PHOTO);
        cameraView.setPreviewRatio(CameraGLSurfaceView.PreviewRatio.Ratio_four2three);
        cameraView.setRenderRatio(CameraGLSurfaceView.PreviewRatio.Ratio_four2three);

        // The listener removes itself at once, so this block runs only after the first layout
        // pass, when the layout params exist; it resets the grid to full screen and then calls
        // toggleRatio once to align the UI with 4:3.
        cameraContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cameraContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                FrameLayout.LayoutParams wp = (FrameLayout.LayoutParams) guideLineView.getLayoutParams();
                wp.width = screenWidth;
                wp.height = screenHeight;
                wp.topMargin = 0;
                guideLineView.requestLayout();
                toggleRatio();
            }
        });
    }

    /**
     * Starts with the parameter view and the filter strip hidden, and forwards strip selections to
     * the activity.
     */
    private void setupFilterScrollView() {
        filterConfigView.setVisibility(View.INVISIBLE);
        subFilterContainer.setVisibility(View.INVISIBLE);
        filterScrollView.setListener(new OnFilterSelectedListener() {
            @Override
            public void onFilterSelected(FilterInfo info, int position) {
                // Qualified with RealTimeCameraActivity.this because the listener's own method has
                // the same name and signature; without it the call would recurse into itself.
                RealTimeCameraActivity.this.onFilterSelected(info, position);
            }
        });
    }

    /**
     * Loads the bundled asset first, so groups appear at once; a later successful remote fetch
     * replaces them through the same parser.
     */
    private void setupFilterGroupView() {
        filterGroupScrollView = findViewById(R.id.filter_group_scroll_view);
        filterGroupScrollView.setItemClickListener(this);
        // 从assets加载滤镜分组配置
        loadFilterConfigFromAssets();
        fetchRemoteFilterConfig();
    }

    private void initViews() {
        cameraContainer = (FrameLayout) findViewById(R.id.ly_camera_container);

        filterConfigLayout = findViewById(R.id.ly_filter_config);
        filterContentLayout = findViewById(R.id.ly_filter_content);
        filterConfigView = findViewById(R.id.filter_config_view);

        fitBlackLayout = findViewById(R.id.ly_fit_black);
        bottomBar = findViewById(R.id.lsq_bottomBar);

        closeButton = findViewById(R.id.lsq_closeButton);
        ratioButton = findViewById(R.id.lsq_ratioButton);
        guideLineButton = findViewById(R.id.lsq_guideLineButton);
        flashButton = findViewById(R.id.lsq_flashButton);
        switchButton = findViewById(R.id.lsq_switchButton);
        captureButton = findViewById(R.id.lsq_captureButton);
        filterButton = findViewById(R.id.lsq_filterButton);
        filterBackButton = findViewById(R.id.btn_filter_back);
        filterBackIcon = findViewById(R.id.iv_filter_back);

        // setProgress runs before the listener is attached, so setting 90 does not fire
        // onProgressChanged, which calls cameraView; onCreate runs initViews before it hands the
        // surface view to setCameraView.
        filterSeekBar = findViewById(R.id.filter_seek_bar);
        filterSeekBar.setProgress(90);
        filterSeekBar.setMax(100);
        filterSeekBar.setOnSeekBarChangeListener(this);

        filterScrollView = findViewById(R.id.filter_scroll_view);

        subFilterContainer = findViewById(R.id.sub_filter_container);
        filterIcon = (ImageView) findViewById(R.id.iv_filter);

        guideLineView = findViewById(R.id.guide_line_view);
        guideLineView.setGuideLineColor(Color.WHITE);
        guideLineView.setGuideLineViewState(false);

        closeButton.setOnClickListener(toolbarClickListener);
        ratioButton.setOnClickListener(toolbarClickListener);
        guideLineButton.setOnClickListener(toolbarClickListener);
        flashButton.setOnClickListener(toolbarClickListener);
        switchButton.setOnClickListener(toolbarClickListener);
        captureButton.setOnClickListener(toolbarClickListener);
        filterButton.setOnClickListener(toolbarClickListener);
        filterBackButton.setOnClickListener(toolbarClickListener);

        // The group view is set up before the filter strip; both are only wired here and stay
        // hidden or empty until groups are parsed.
        setupFilterGroupView();
        setupFilterScrollView();
    }

    /**
     * Computes leftoverHeight as the space below a 4:3 preview minus 164dp for the controls, e.g.
     * 1080×2160 at density 3: 2160 − 1440 − 492 = 228. It also copies the registry's filter types
     * into filterTypes.
     */
    private void initScreenSize() {
        screenWidth = DensityUtil.getScreenWidth(this);
        screenHeight = DensityUtil.getScreenHeight(this);
        leftoverHeight = (screenHeight > screenWidth * 4 / 3.0f) ? (int) (screenHeight - screenWidth * 4 / 3.0f - DensityUtil.dp2px(164.0f)) : 0;
        filterTypes.addAll(BeautyFilterRegistry.getInstance().getFilters());
    }

    /**
     * Replaces groupInfos only when the text is valid JSON and the parser returns a list; empty
     * text, bad JSON or a null result keep the previous groups.
     */
    private void parseFilterConfig(String configJson) {
        if (!TextUtils.isEmpty(configJson)) {
            JSONObject rootObject = null;
            try {
                rootObject = new JSONObject(configJson);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rootObject != null) {
                ArrayList<FilterGroup> filterGroups = FilterGroupParser.parseFilterGroups(rootObject);
                if (filterGroups != null) {
                    groupInfos.clear();
                    groupInfos.addAll(filterGroups);
                    filterGroupScrollView.setGroupInfos(groupInfos);
                }
            }
        }
    }

    /**
     * Asks the remote config manager for a filter-group JSON key and parses it on success; a
     * failed fetch keeps whatever the asset load produced. The callback's return value is always
     * null.
     */
    private void fetchRemoteFilterConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_filters_config_new", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult result) throws Exception {
                if (result.success) {
                    parseFilterConfig(result.value);
                }
                return null;
            }
        });
    }

    /**
     * Fullscreen puts the controls over the camera image under a dark bar, so light icons are
     * used; the other ratios use a white bar with dark icons.
     */
    private void updateButtonIcons() {
        boolean isLight = cameraView.getPreviewRatio() == CameraGLSurfaceView.PreviewRatio.Ratio_fullscreen;

        if (isLight) {
            filterIcon.setImageResource(R.mipmap.lsq_style_default_camera_bg_filter);
            switchButton.setImageResource(R.mipmap.lsq_style_default_camera_button_switch);
            captureButton.setImageResource(R.mipmap.lsq_style_default_camera_button_capture);
            filterBackIcon.setImageResource(R.mipmap.btn_filter_back_w);
        } else {
            filterIcon.setImageResource(R.mipmap.lsq_style_default_camera_bg_filter_dn);
            switchButton.setImageResource(R.mipmap.lsq_style_default_camera_button_switch_dark);
            captureButton.setImageResource(R.mipmap.lsq_style_default_camera_button_capture_dark);
            filterBackIcon.setImageResource(R.mipmap.btn_filter_back);
        }
    }

    /**
     * Used on resume to restart a preview that onStop or the capture flow stopped, and to clear
     * the taking-photo flag so the next capture can start.
     */
    private void restartPreview() {
        if (cameraView.getCamera() != null) {
            cameraView.getCamera().startPreview();
            cameraView.setIsTakingPhoto(false);
        }
    }

    private void updateFlashIcon() {
        int resId = flashModeIndex == 2
                ? R.mipmap.lsq_style_default_camera_flash_on
                : (flashModeIndex == 1 ? R.mipmap.lsq_style_default_camera_flash_off : R.mipmap.lsq_style_default_camera_flash_auto);
        ImageView flashBtn = flashButton;
        if (flashBtn != null) flashBtn.setImageResource(resId);
    }


    /**
     * Cached pool on which onPictureTaken decodes and filters photos, so this heavy bitmap work
     * stays off the UI thread.
     */
    ExecutorService executor = Executors.newCachedThreadPool();


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts progress to 0–1, e.g. 45 gives 0.45; onProgressChanged has already applied the
        // same value to the preview while dragging.
        filterLevel = seekBar.getProgress() / (float) 100;
    }

    /**
     * Rebuilds the photo on a worker thread. It rotates by the sensor orientation, mirrors front
     * shots, crops to the preview ratio, applies the soften pass, saves a temp copy, then applies
     * the optional preset and the selected filter before saving the final image.
     */
    @Override
    public void onPictureTaken(final byte[] jpegData) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap vcPhoto_temp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                    // A JPEG that fails to decode is dropped silently; no path is added and no
                    // preview opens.
                    if (vcPhoto_temp == null)
                        return;

                    Matrix matrix = new Matrix();
                    matrix.postRotate(getCameraOrientation());
                    if (cameraView.isFrontCamera() == true) {
                        // Mirrors front-camera shots horizontally after rotating, so the saved
                        // image matches the mirrored preview.
                        matrix.postScale(-1, 1);
                    }

                    vcPhoto_temp = Bitmap.createBitmap(vcPhoto_temp, 0, 0, vcPhoto_temp.getWidth(), vcPhoto_temp.getHeight(), matrix, true);

                    int x = 0;
                    int y = 0;
                    int bitmapWidth = vcPhoto_temp.getWidth();
                    int bitmapHeight = vcPhoto_temp.getHeight();

                    // For 1:1 the crop is the centred square of the shorter side, e.g. 3000×4000
                    // gives y = 500 and a 3000×3000 square.
                    if (cameraView.getPreviewRatio() == CameraGLSurfaceView.PreviewRatio.Ratio_one2one) {
                        if (bitmapWidth > bitmapHeight) {
                            x = (bitmapWidth - bitmapHeight) / 2;
                            bitmapWidth = bitmapHeight;
                        } else {
                            y = (bitmapHeight - bitmapWidth) / 2;
                            bitmapHeight = bitmapWidth;
                        }
                    } else if (cameraView.getPreviewRatio() == CameraGLSurfaceView.PreviewRatio.Ratio_fullscreen) {
                        float targetRation = screenWidth * 1.0f / screenHeight;
                        float screenRation = bitmapWidth * 1.0f / bitmapHeight;
                        if (screenRation >= targetRation) {
                            bitmapWidth = (int) (bitmapHeight * targetRation);
                            x = (int) ((vcPhoto_temp.getWidth() - bitmapHeight * targetRation) / 2);
                        } else {
                            bitmapHeight = (int) (bitmapWidth / targetRation);
                            y = (int) (vcPhoto_temp.getHeight() - bitmapWidth / targetRation) / 2;
                        }
                    }

                    // Both sides are rounded down to even numbers, e.g. 2001 becomes 2000, before
                    // the final crop.
                    if (bitmapWidth % 2 == 1) {
                        bitmapWidth -= 1;
                    }

                    if (bitmapHeight % 2 == 1) {
                        bitmapHeight -= 1;
                    }

                    vcPhoto_temp = Bitmap.createBitmap(vcPhoto_temp, x, y, bitmapWidth, bitmapHeight);
                    // 柔肤处理
                    GPUImage imageView = new GPUImage(RealTimeCameraActivity.this);
                    // The soften pass always runs with softenLevel, so the temp copy saved next
                    // already carries it but none of the preset or strip filters.
                    BaseFilter filter;
                    filter = PresetFactory.createFilter(getBaseContext(), defaultFilterType);
                    filter.setSoftenLevel(softenLevel);
                    imageView.setFilter(filter);
                    vcPhoto_temp = imageView.getBitmapWithFilterApplied(vcPhoto_temp);


                    /**
                     * 保存未加滤镜的照片
                     */
                    File jpegFile = PhotoFileUtils.saveTempBitmap(vcPhoto_temp);
                    final String rawPath = jpegFile != null ? jpegFile.getAbsolutePath() : null;

                    //设置滤镜
                    if (operationArea != null && operationArea != defaultFilterType) {
                        filter = PresetFactory.createFilter(getBaseContext(), operationArea);
                        if (filter != null) {
                            filter.setFilterLevel(filterLevel);
                            filter.setSkinBeauty(false);
                            imageView.setFilter(filter);
                            vcPhoto_temp = imageView.getBitmapWithFilterApplied(vcPhoto_temp);
                        }
                    }

                    //设置滤镜GPU
                    if (selectedFilterId > 0) {
                        // getFilterProgram receives ratioScale, so the same filter is built for
                        // the ratio that was active at capture time.
                        BaseFilter r_filter = FilterManager.getInstance().findFilterById(selectedFilterId).getFilterProgram(ratioScale);
                        if (r_filter != null) {
                            r_filter.setFilterLevel(filterLevel);
                            r_filter.setSkinBeauty(false);
                            imageView.setFilter(r_filter);
                            vcPhoto_temp = imageView.getBitmapWithFilterApplied(vcPhoto_temp);
                        }
                    }

                    //存图
                    File photo_jpegFile = PhotoFileUtils.saveBitmapToStorage(vcPhoto_temp);
                    //图片插入系统相册
                    String path = photo_jpegFile.getAbsolutePath();
                    // Registers the saved file with the media store so it shows up in the system
                    // gallery.
                    PhotoFileUtils.refreshMediaStore(path, RealTimeCameraActivity.this);

                    // Paths are appended together on the UI thread, and the preview screen receives
                    // both lists together. A failed temp save leaves a null raw path, so the
                    // photo is still shown and the lists stay paired by index.
                    runOnUiThread(() -> {
                        rawPhotoPaths.add(rawPath);
                        processedPhotoPaths.add(path);
                        openPhotoPreview();
                    });
                } catch (Exception e) {
                    // Any failure during decoding, filtering or saving is only printed; the path
                    // lists stay unchanged and the preview screen is not opened.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The display orientation is set before super.onResume, using the facing that is currently
        // active.
        cameraView.setCamDisplayOrientation(CameraUtils.getDisplayOrientation(this, cameraView.isFrontCamera()));
        super.onResume();
        // Clears the editor directory and both path lists, so each return to the camera starts a
        // new batch for the preview screen.
        PhotoFileUtils.clearPhotoEditorDir();

        processedPhotoPaths.clear();
        rawPhotoPaths.clear();

        restartPreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_real_time_camera);

        // Screen size must come first: initViews, configureCamera and initCameraSettings all read
        // screenWidth, screenHeight or leftoverHeight.
        initScreenSize();
        initViews();
        BeautyCameraGLSurfaceView galleryCameraActivity = (BeautyCameraGLSurfaceView) findViewById(R.id.camera_surfaceView);
        galleryCameraActivity.setCameraCaptureCallBack(this);
        galleryCameraActivity.setCameraOperateCallBack(this);

        // Hands the surface view to the base activity; cameraView calls below depend on this
        // having run first.
        super.setCameraView(galleryCameraActivity, this,true);

        cameraView.setNeedTestFPS(true);
        cameraView.setSoundOn(false);
        configureCamera(screenWidth, screenHeight, CameraGLSurfaceView.CaptureState.STATE_TAKE_PHOTO);
        initCameraSettings();
    }

    @Override
    public void onPreviewFrame(Bitmap bitmap) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates the live preview on every change, including programmatic ones once the listener
        // is attached.
        filterLevel = seekBar.getProgress() / (float) 100;
        cameraView.setFilterLevel(filterLevel);
    }

    @Override
    public void onCameraOpened() {
        // Posts the icon refresh to the UI thread so the view update runs there, whichever thread
        // delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFlashIcon();
            }
        });
    }

    @Override
    public void onFacingChanged(boolean front) {

    }

    @Override
    public void onSaveProgress(int progress) {

    }

    @Override
    public void onSaveFinished(boolean isSaveSuccess) {

    }

    @Override
    public void onSaveFailed(String filePath, Exception e) {

    }

    @Override
    protected Bitmap g(float angle) {
        return null;
    }

    @Override
    protected void onCameraPermissionDenied() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog2.logMessage(RealTimeCameraActivity.class.getSimpleName() + " onStop");
        // Stops the preview when the screen is no longer visible; onResume restarts it.
        stopCameraPreview();
    }

    @Override
    public void onGroupClick(FilterGroup groupInfo) {
        if (groupInfo == null) {
            return;
        }
        if (FilterManager.getInstance().hasGroup(groupInfo.groupId)) {
            DebugLog2.logMessage("open folder");

            showFilterGroup(groupInfo.groupId);
            filterGroupScrollView.setVisibility(View.INVISIBLE);
        } else {
            CustomFilterMaterialActivity.startForGroup(this, true, groupInfo.groupId);
        }
    }

    @Override
    public void onMoreClick() {
        CustomFilterMaterialActivity.startFromCamera(this, true);
    }

    @Override
    public void onCameraSwitched() {
        // Clears the switching flag once the base reports the switch done, pairing with
        // startCameraSwitch in switchCamera.
        cameraView.setIsSwitchCamera(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, including a cancelled preview or material
        // screen.
        if (resultCode != RESULT_OK) return;

        // Removes each returned path from both lists at the same index so the raw and processed
        // lists stay paired; matching ignores case and removes only the first match per entry.
        if (requestCode == 1005) {
            try {
                ArrayList<String> deleteFilterList = data.getStringArrayListExtra("DELETE_ITEMS_STRING");
                if (deleteFilterList != null){
                    for (int i = 0;i < deleteFilterList.size();i++){
                        String deleStr = deleteFilterList.get(i);

                        for (int j = 0; j < processedPhotoPaths.size(); j++){
                            String pathStr = processedPhotoPaths.get(j);
                            if (deleStr.equalsIgnoreCase(pathStr)){
                                rawPhotoPaths.remove(j);
                                processedPhotoPaths.remove(j);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        } else if (requestCode == 1003) {
            // Refreshes the group list, which may have changed on the material screen, and when a
            // group id is returned it scrolls to that group and opens its filters.
            filterGroupScrollView.refresh();
            if (data.hasExtra("GroupId")) {
                int groupId = data.getIntExtra("GroupId", 100);
                filterGroupScrollView.scrollToGroup(groupId);
                showFilterGroup(groupId);
                filterGroupScrollView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Fades a view from opaque to transparent and then hides it, restoring alpha to 1 so it
     * appears fully opaque when shown again. A null view or a negative duration is ignored, and
     * starting a new fade cancels the one before.
     */
    public void fadeOutView(final View view, int duration) {
        if (view == null || duration < 0) return;

        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setFillAfter(false);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setAlpha(1);
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeAnimation);
    }

    /**
     * Shared so that each new fade or slide can cancel the previous one; only one of each runs at
     * a time.
     */
    private AlphaAnimation fadeAnimation = null;
    private TranslateAnimation slideAnimation = null;
}
