/*
 * Shows a source image over a SegmentView for sprite cut-out editing and returns the composed
 * bitmap to a registered FilterSelectListener. After the root view is ready it reads the bitmap,
 * wires three buttons, and embeds an ImageSpriteFragment child that shares the SegmentView. It
 * gives the view the original bitmap and sizes it to the container after the first layout. It then
 * makes sure the segmentation model file is cached, downloading it if absent, and runs
 * ImageSegmentExecutor on a separate thread to fill the view's mask. The cut screen can replace
 * the mask via onFilterSelected, and the complete button sends out the view's result bitmap with a
 * temp file.
 */
package com.velritia.collage.ui.neo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.segment.ImageSegmentExecutor;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.TransitionType;
import com.velritia.collage.segment.info.SpriteInfoManager;
import com.velritia.collagemaker.R;

import com.velritia.collage.analytics.Analytics;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class CustomSpriteFragment extends BaseImageFragment implements FilterSelectListener {

    private ImageView cancelButton;
    private ImageView completeButton;
    private FrameLayout imageContainer;

    private FrameLayout loadingContainer;

    /**
     * Remains null until setResultListener is called; every caller below checks it before use and
     * passes this fragment as the source.
     */
    private FilterSelectListener resultListener;
    private SegmentView segmentView;

    private ImageView cutButton;
    /**
     * Read by initViews, layoutImage, segmentImage and showEditFragment; it must be set in
     * onRootReady before any of them run.
     */
    private Bitmap sourceBitmap;

    private ImageSpriteFragment spriteFragment;

    private final String tag = "CustomSpriteFragment";


    /**
     * Routes clicks by view id. An id other than the three wired buttons matches no branch and is
     * dropped.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.lsq_cancelButton) {
                onCancelClicked();
            } else if (v.getId() == R.id.lsq_completeButton) {
                onCompleteClicked();
            } else if (v.getId() == R.id.btn_cut) {
                onCutClicked();
            }
        }
    };

    public static int getLayoutId() {
        return R.layout.fragment_layout_custom_sprite;
    }

    public static CustomSpriteFragment newInstance() {
        CustomSpriteFragment fragment = new CustomSpriteFragment();
        // Save-to-temp mode is set here so every instance from this factory starts with it
        // enabled.
        fragment.setSaveToTemp(true);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout id has to be in place before the base onCreateView runs.
        setLayoutId(CustomSpriteFragment.getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onRootReady(ViewGroup root) {
        super.onRootReady(root);
        // Order matters: initViews reads sourceBitmap directly and schedules work that reads it
        // again.
        loadSourceBitmap();
        initViews();
    }

    private void loadSourceBitmap() {
        sourceBitmap = getBitmap();
    }

    @Override
    protected void onImageResult(AdjustResult result) {
        // Delivery is posted through postTask, unlike onTempResult, which notifies the listener
        // immediately.
        postTask(() -> deliverResult(result));
    }

    @Override
    protected void onTempResult(AdjustResult result) {
        if (resultListener != null) {
            resultListener.onFilterSelected(this, result);
        }
    }

    public void setResultListener(FilterSelectListener delegate) {
        this.resultListener = delegate;
    }

    private void deliverResult(AdjustResult result) {
        if (resultListener != null) {
            resultListener.onFilterSelected(this, result);
        }
    }

    private void initViews() {

        cancelButton = findView(R.id.lsq_cancelButton);
        completeButton = findView(R.id.lsq_completeButton);
        cutButton = findView(R.id.btn_cut);

        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        cutButton.setOnClickListener(clickListener);

        // The view is built in code so the same instance can be given to the child fragment and
        // later placed in imageContainer.
        segmentView = new SegmentView(getContext());
        spriteFragment = new ImageSpriteFragment();
        // The synchronous commit means spriteFragment is attached before setSegmentView runs, and
        // it does not fail after state has been saved.
        getChildFragmentManager().beginTransaction().replace(R.id.ly_action_wrapview, spriteFragment).commitNowAllowingStateLoss();
        spriteFragment.setSegmentView(segmentView);

        imageContainer = findView(R.id.image_container);

        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Self-removal makes this a one-shot callback, so layoutImage runs once, with the
                // container's measured size.
                imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutImage();
            }
        });

        loadingContainer = findView(R.id.ly_loading_container);

        // The original bitmap is given to the view right away, so it can be drawn before any mask
        // exists.
        CustomSpriteFragment.this.segmentView.setOriBitmap(CustomSpriteFragment.this.sourceBitmap);
        CustomSpriteFragment.this.segmentView.invalidate();

        // Called after loadingContainer is found, so the hideLoading calls in the error and result
        // paths reach the actual view.
        prepareModelAndSegment();
    }

    //region TFLite

    private final String modelPath = SpriteInfoManager.getInstance().getCache().getPath() + "/segmentmodel";

    private void showLoading() {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.INVISIBLE);
        }
    }

    // 在主线程回调
    private void onSegmentReady(ImageSegmentExecutor.ImageSegmentResult result) {
        // The loading view is hidden before the null check, so a null result still unblocks
        // onCompleteClicked.
        hideLoading();
        if (result == null) {
            return;
        }
        // This mask is what onCutClicked passes to the cut screen and what onFilterSelected later
        // replaces.
        segmentView.setMaskBitmap(result.maskBitmap);
        segmentView.invalidate();
    }

    private void onSegmentFailed() {

        hideLoading();
    }

    /**
     * Executes on the thread from startSegmentThread. A thrown exception is printed and reported
     * as onSegmentFailed; both outcomes go through postTask so view changes happen only in those
     * callbacks.
     */
    private void segmentImage() {
        try {
            ImageSegmentExecutor executor = new ImageSegmentExecutor(getContext());
            ImageSegmentExecutor.ImageSegmentResult result = executor.segment(sourceBitmap);
            postTask(() -> onSegmentReady(result));
        } catch (Exception e) {
            e.printStackTrace();
            postTask(() -> onSegmentFailed());
        }
    }

    private void startSegmentThread() {
        // A new unreferenced thread per call; once started it cannot be stopped from this class.
        Thread t = new Thread(
                () -> segmentImage()
        );
        t.start();
    }

    /**
     * Only presence is checked, not size. That is why the download goes to a temporary file that
     * is moved to modelPath only on success: a broken download must not count as cached next time.
     */
    private boolean isModelDownloaded() {
        File f = new File(modelPath);
        return f.exists();
    }

    /**
     * Holds the prepare pass while it is pending, so a second call returns early; the subscriber's
     * callbacks set it back to null.
     */
    private Disposable segmentSubscription = null;

    // Downloads the segmentation model if needed, then runs segmentation on a worker thread
    private void prepareModelAndSegment() {
        if (segmentSubscription != null) {
            return;
        }
        // Thanks to subscribeOn(Schedulers.io()) the existence check runs off the main thread. A
        // cached model emits immediately; otherwise emission waits for the download task's
        // callbacks.
        segmentSubscription = Observable.create(emitter -> {
            if (isModelDownloaded()) {
                emitter.onNext("handleSegmentView");
                emitter.onComplete();
            } else {
                // The download is written under a ".download" suffix next to modelPath.
                File modelFile = new File(modelPath + ".download");
                RemoteConfigManager.getInstance().getStorage().getReference().child("neos/model/" + "segmentmodel").getFile(modelFile)
                        .addOnSuccessListener(taskSnapshot -> {
                            File file = new File(modelPath);
                            modelFile.renameTo(file);
                            // -1 is kept when no file is found at modelPath after the rename.
                            long modelSize = -1;
                            if (file.exists()) {
                                modelSize = file.length();
                            }
                            // The int thresholds widen to long. The first bucket the size falls
                            // under wins; for example, 450,000 bytes is not under 100,000 but is
                            // under 500,000, so it gives "<500k".
                            String sizeString = modelSize == -1L ? "-1" :
                                    modelSize == 0L ? "0" :
                                            modelSize < 500 ? "<0.5k" :
                                                    modelSize < 1000 ? "<1k" :
                                                            modelSize < 100000 ? "<100k" :
                                                                    modelSize < 500000 ? "<500k" :
                                                                            modelSize < 1000000 ? "<1m" :
                                                                                    modelSize < 2000000 ? "<2m" :
                                                                                            modelSize < 3000000 ? "<3m" : ">3m";
                            Analytics.logEvent("downloadTFLite", "isSuccess", "Success", "SucessTfliteSize", sizeString);
                            // If the activity is already gone, an error is emitted in place of the
                            // success value, so segmentation does not start.
                            if (getActivity() == null) {
                                DebugLog2.logMessage("handleSegmentView 下载完成之前已经点击返回");
                                emitter.onError(new Exception("false"));
                                return;
                            }
                            emitter.onNext("handleSegmentView");
                            emitter.onComplete();
                        }).addOnFailureListener(e -> {
                    // The temp file is sized for the failure event and then removed, so no partial
                    // file stays at that path.
                    final File localFile = new File(modelPath + ".download");
                    long modelSize = -1L;
                    if (localFile.exists()) {
                        modelSize = localFile.length();
                    }
                    String sizeString = modelSize == -1L ? "-1" :
                            modelSize == 0L ? "0" :
                                    modelSize < 500 ? "<0.5k" :
                                            modelSize < 1000 ? "<1k" :
                                                    modelSize < 100000 ? "<100k" :
                                                            modelSize < 500000 ? "<500k" :
                                                                    modelSize < 1000000 ? "<1m" :
                                                                            modelSize < 2000000 ? "<2m" :
                                                                                    modelSize < 3000000 ? "<3m" : ">3m";
                    Analytics.logEvent("downloadTFLite", "isSuccess", "Failure", "failureTfliteSize", sizeString);

                    if(localFile.exists() && localFile.delete()){
                        DebugLog2.logMessage("delete TFLite.");
                    }

                    // Without a context there is no toast.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getString(R.string.process_failed), Toast.LENGTH_SHORT).show();
                    }
                    // The error is signalled whether or not a context is attached; only the toast
                    // depends on it.
                    emitter.onError(e);
                }).addOnCanceledListener(() -> Analytics.logEvent("downloadTFLite", "isSuccess", "Cancel"));

            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            DebugLog2.logMessage("subscribe onnext:" + s);
            // Runs on the main thread. After the segmentation thread starts, the subscription is
            // disposed and the guard cleared so a later call can start a new pass.
            startSegmentThread();
            if (segmentSubscription != null) {
                segmentSubscription.dispose();
                segmentSubscription = null;
            }
        }, throwable -> {
            DebugLog2.logMessage("subscribe error:" + throwable.getLocalizedMessage());
            // On error the loading view is hidden and the guard reset; the SegmentView keeps its
            // current mask.
            hideLoading();
            if (segmentSubscription != null) {
                segmentSubscription.dispose();
                segmentSubscription = null;
            }
        });
    }

    /**
     * Passes the SegmentView's current mask, which is null if segmentation has not finished, and
     * takes the cut result back through onFilterSelected.
     */
    private void onCutClicked() {
        CustomCutFragment fragment = CustomCutFragment.newInstance();
        fragment.setResultListener(this); // return to this page when any effect item is selected
        fragment.setAutoMaskBitmap(segmentView.getMaskBitmap());
        showEditFragment(fragment);
    }

    protected void showEditFragment(BaseImageFragment fragment) {
        fragment.setBitmap(sourceBitmap);
        // A new temp file of the source bitmap is written each time an edit screen is opened.
        fragment.setTempFile(PhotoFileUtils.saveTempBitmap(sourceBitmap));
        FragmentNavigator.show(getActivity(), fragment, TransitionType.fade, TransitionType.fade);
    }

    /**
     * Ignored while the loading view is visible. A null result bitmap still reaches the listener,
     * with bitmap and file both null.
     */
    private void onCompleteClicked() {
        if (getActivity() == null) {
            return;
        }
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        AdjustResult res = new AdjustResult();

        if (segmentView != null) {
            res.bitmap = segmentView.getResultBitmap();
            if(res.bitmap != null){
                res.file = PhotoFileUtils.saveTempBitmap(res.bitmap);
            }
        }

        if (resultListener != null) {
            resultListener.onFilterSelected(this, res);
        }
    }

    private void onCancelClicked() {
        close();
    }

    // Fits the image into the container, leaving a bottom margin
    private void layoutImage() {

        int imageW;
        int imageH;

        int marginBottom = DensityUtil.dp2px(60.0F);

        final float imageRatio = (float) sourceBitmap.getHeight() / (float) sourceBitmap.getWidth();

        final float viewW = imageContainer.getWidth();
        float viewH = imageContainer.getHeight() - marginBottom;

        DebugLog2.logMessage("resetImageContainer viewH = " + viewH);

        final float viewRatio = viewH / viewW;

        if (imageRatio > viewRatio) {
            imageH = (int) viewH;
            imageW = (int) ((float) sourceBitmap.getWidth() * viewH / (float) sourceBitmap.getHeight());
        } else {
            imageW = (int) viewW;
            imageH = (int) (viewW * imageRatio);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageW, imageH);
        params.gravity = Gravity.CENTER;
        // The parent check stops a second add. Index 0 places the view beneath the container's
        // other children.
        if (segmentView != null && segmentView.getParent() == null) {
            imageContainer.addView(segmentView, 0, params);
        }

    }

    @Override
    public void onFilterSelected(BaseImageFragment context, AdjustResult adjust) {
        if (context != null && adjust != null) {

            context.close();

            if (segmentView != null) {
                segmentView.setMaskBitmap(adjust.bitmap);
                segmentView.invalidate();
            }
        }
    }

}
