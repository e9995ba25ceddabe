/*
 * Hosts a cutout editor. The source bitmap from the base fragment goes to a CutView, which is
 * sized to fit the image container once the container has been laid out. Toolbar clicks set its
 * paint type and drive undo and redo, and the seek bar sets brush width. The auto-cut button
 * either applies a mask given earlier through setAutoMaskBitmap, or fetches a segmentation model
 * from Firebase Storage through an RxJava chain, runs segmentation on its own thread and posts the
 * mask back to cutView. A loading overlay covers that chain. Results reach the
 * FilterSelectListener set through setResultListener.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velritia.collage.segment.ImageSegmentExecutor;
import com.velritia.collage.segment.info.SpriteInfoManager;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import com.velritia.collage.analytics.Analytics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;

public class CustomCutFragment extends BaseImageFragment implements CutView.OperateListener {

    private final String TAG = "CustomCutFragment";

    /**
     * One debounced listener serves every toolbar button and dispatches on view id. Mask paint
     * types 1 and 2, undo and redo are passed straight to cutView.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.lsq_cancelButton) {
                cancelEdit();
            } else if (v.getId() == R.id.lsq_completeButton) {
                completeEdit();
            } else if (v.getId() == R.id.btn_type_one) {
                cutView.setMaskPaintType(1);
            } else if (v.getId() == R.id.btn_type_two) {
                cutView.setMaskPaintType(2);
            } else if (v.getId() == R.id.btn_undo) {
                cutView.undo();
            } else if (v.getId() == R.id.btn_redo) {
                cutView.redo();
            } else if (v.getId() == R.id.btn_auto_cut) {
                // When cutView reports hasResetInHistory, the press does nothing. A mask set
                // through setAutoMaskBitmap is reused with no download. Otherwise
                // prepareSegmentModel starts the chain. Its mask goes only to cutView and is not
                // stored in autoMaskBitmap, so a later press segments again.
                if (cutView.hasResetInHistory()) return;
                if (autoMaskBitmap != null) {
                    cutView.setAutoMaskImage(autoMaskBitmap);
                } else {
                    prepareSegmentModel();
                }
            }
        }
    };

    private ImageView completeButton;
    private ImageView cancelButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private FilterSelectListener resultListener;
    private FrameLayout imageContainer;
    private CutView cutView;
    private FrameLayout loadingContainer;
    private Bitmap srcBitmap;
    /**
     * Mask supplied from outside through setAutoMaskBitmap. When set, it is applied both when the
     * views are built and on each auto-cut press.
     */
    private Bitmap autoMaskBitmap;
    private SeekBar seekBar;
    private TextView progressText;

    /**
     * Non-null only while a download-and-segment chain is pending. prepareSegmentModel uses it to
     * refuse a second start, and both subscriber callbacks dispose and clear it.
     */
    private Disposable subscription;
    /**
     * Downloads land first at this path with a .download suffix and are renamed here only on
     * success, so isModelDownloaded does not take a partial download for the model.
     */
    private final String modelPath = SpriteInfoManager.getInstance().getCache().getPath() + "/segmentmodel";

    public CustomCutFragment() {
        subscription = null;
    }

    //创建Fragment，固定写法
    public static CustomCutFragment newInstance() {
        // Instances made through this factory have setSaveToTemp(true) applied before they are
        // attached.
        CustomCutFragment fragment = new CustomCutFragment();
        fragment.setSaveToTemp(true);
        return fragment;
    }

    //布局文件，固定写法
    public static int getLayoutId() {
        return R.layout.fragment_layout_custom_cut;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setLayoutId(getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews(ViewGroup root) {
        super.setupViews(root);
        // srcBitmap has to be loaded before initViews, which hands it to cutView and later reads
        // its size in layoutCutView.
        loadSourceBitmap();
        initViews();
    }

    private void initViews() {
        imageContainer = (FrameLayout) findView(R.id.image_container);
        cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
        completeButton = (ImageView) findView(R.id.lsq_completeButton);
        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);

        // cutView is built in code and is only added to imageContainer once layoutCutView knows
        // the container size.
        cutView = new CutView(getContext());
        cutView.setOperateDelegate(this);
        cutView.setSrcImage(srcBitmap);
        if (autoMaskBitmap != null) {
            cutView.setAutoMaskImage(autoMaskBitmap);
        }

        View cutIcon1 = findView(R.id.btn_type_one);
        cutIcon1.setOnClickListener(clickListener);
        View cutIcon2 = findView(R.id.btn_type_two);
        cutIcon2.setOnClickListener(clickListener);
        View autoIcon = findView(R.id.btn_auto_cut);
        autoIcon.setOnClickListener(clickListener);

        redoButton = (ImageView) findView(R.id.btn_redo);
        undoButton = (ImageView) findView(R.id.btn_undo);
        undoButton.setOnClickListener(clickListener);
        redoButton.setOnClickListener(clickListener);
        // Both history buttons start disabled and dimmed until cutView reports through
        // onStateChanged. This call needs undoButton and redoButton already assigned just above.
        updateNavButtons(false, false);

        imageContainer = (FrameLayout) findView(R.id.image_container);
        // The container has no size before its first layout pass, so fitting waits for a global
        // layout. The listener removes itself first so layoutCutView runs once.
        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutCutView();
            }
        });

        loadingContainer = (FrameLayout) findView(R.id.ly_loading_container);
        progressText = (TextView) findView(R.id.tv_progress);
        seekBar = (SeekBar) findView(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cutView != null) {
                    // Progress p maps to a path width of 20 + 2p: 0 gives 20, and 40 gives 100.
                    cutView.setPathWidth(20 + progress * 2);
                }
                if (progressText != null) {
                    progressText.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void loadSourceBitmap() {
        srcBitmap = loadBitmap();
    }

    private void layoutCutView() {
        float imgW = srcBitmap.getWidth();
        float imgH = srcBitmap.getHeight();

        float viewW = imageContainer.getWidth() - DensityUtil.dp2px(10);
        float viewH = imageContainer.getHeight() - DensityUtil.dp2px(20);
        DebugLog2.logMessage("resetImageContainer viewH = " + viewH);

        float w = viewW;
        float h = viewH;

        // The image is fitted inside the container minus 10dp of width and 20dp of height, keeping
        // its aspect ratio. Example: a 1000x2000 image in a 500x800 area has ratio 2 > 1.6, so
        // height fits, giving w = 1000*800/2000 = 400 and h = 800. A 2000x1000 image has ratio
        // 0.5, so width fits, giving w = 500 and h = 500*0.5 = 250.
        if (imgH / imgW > viewH / viewW) {//按高度适配
            w = imgW * viewH / imgH;
        } else {
            h = viewW * (imgH / imgW);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // The parent check keeps a repeated call from adding cutView twice. Index 0 places it
        // first among imageContainer's children, so the other children draw over it.
        if ((cutView != null) && (cutView.getParent() == null)) {
            imageContainer.addView(cutView, 0, params);
        }
    }

    private void cancelEdit() {
        close();
    }

    private void completeEdit() {
        // Nothing is delivered once the fragment has no activity, or while the loading overlay
        // shows a download or segmentation in progress.
        if ((getActivity() == null) || (loadingContainer.getVisibility() == View.VISIBLE)) {
            return;
        }

        AdjustResult adjustResult = new AdjustResult();
        if (cutView != null) {
            // The result carries cutView's mask bitmap and a temp file saved from it. With a null
            // cutView the result goes out with neither set.
            adjustResult.bitmap = cutView.getMaskBitmap();
            adjustResult.file = PhotoFileUtils.saveTempBitmap(adjustResult.bitmap);
        }
        if (resultListener != null) {
            resultListener.onFilterSelected(CustomCutFragment.this, adjustResult);
        }
    }

    @Override
    protected void onImageResult(AdjustResult bitmapResult) {
        // Image results go through postTask, while temp results below reach the listener directly
        // on the calling thread.
        postTask(() -> deliverResult(bitmapResult));
    }

    @Override
    protected void onTempResult(AdjustResult tempResult) {
        if (resultListener != null) {
            resultListener.onFilterSelected(CustomCutFragment.this, tempResult);
        }
    }

    public void setResultListener(FilterSelectListener listener) {
        resultListener = listener;
    }

    public void setAutoMaskBitmap(Bitmap autoMaskBitmap) {
        this.autoMaskBitmap = autoMaskBitmap;
    }

    /**
     * cutView calls this through the OperateListener registered in initViews.
     */
    @Override
    public void onStateChanged(boolean hasUndoStack, boolean hasRedoStack) {
        updateNavButtons(hasUndoStack, hasRedoStack);
    }

    /**
     * Disabled buttons are dimmed to half alpha, and enabled ones are fully opaque.
     */
    private void updateNavButtons(boolean hasUndoStack, boolean hasRedoStack) {
        undoButton.setEnabled(hasUndoStack);
        undoButton.setAlpha((hasUndoStack) ? 1f : 0.5f);
        redoButton.setEnabled(hasRedoStack);
        redoButton.setAlpha(hasRedoStack ? 1f : 0.5f);
    }

    private void deliverResult(AdjustResult outputBitmap) {
        if (resultListener != null) {
            resultListener.onFilterSelected(CustomCutFragment.this, outputBitmap);
        }
    }

    private void onSegmentSuccess(ImageSegmentExecutor.ImageSegmentResult result) {
        // The overlay is hidden first so it clears even when segmentation returns null and no mask
        // is applied.
        hideLoading();
        if (result == null) return;
        cutView.setAutoMaskImage(result.maskBitmap);
    }

    private void onSegmentFailed() {
        hideLoading();
    }

    private void prepareSegmentModel() {
        // A pending chain blocks a second start, so repeated presses during a download do nothing.
        if (subscription != null) return;

        // The overlay is hidden by the error subscriber or when segmentation reports back, not
        // when the download itself ends.
        loadingContainer.setVisibility(View.VISIBLE);
        subscription = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // With the model already on disk, the chain emits at once and skips Firebase.
                // Otherwise emission waits for the download task's listeners.
                boolean haveModel = isModelDownloaded();
                if (haveModel) {
                    emitter.onNext("handleSegmentView");
                    emitter.onComplete();
                } else {
                    FirebaseStorage storage = RemoteConfigManager.getInstance().getStorage();
                    StorageReference ref = storage.getReference().child("neos/model/segmentmodel");
                    File tempFile = new File(modelPath + ".download");
                    ref.getFile(tempFile)
                            .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    // The finished temp file is moved to modelPath so
                                    // isModelDownloaded finds it next time. The size is then
                                    // measured at the final path.
                                    tempFile.renameTo(new File(modelPath));
                                    File f = new File(modelPath);
                                    long len = (f.exists()) ? f.length() : -1L;
                                    // File size in bytes is reported as a coarse bucket: -1 when
                                    // missing, 0 when empty, otherwise the first bound it falls
                                    // under. For example, 750 bytes gives "<1k" and 2,500,000
                                    // gives "<3m".
                                    String lenStr = (len == -1L) ? "-1" :
                                            (len == 0) ? "0" :
                                                    (len < 500) ? "<0.5k" :
                                                            (len < 1000) ? "<1k" :
                                                                    (len < 100000) ? "<100k" :
                                                                            (len < 500000) ? "<500k" :
                                                                                    (len < 1000000) ? "<1m" :
                                                                                            (len < 2000000) ? "<2m" :
                                                                                                    (len < 3000000) ? "<3m" : ">3m";
                                    Analytics.logEvent("downloadTFLite", "isSuccess", "Success", "SucessTfliteSize", lenStr);

                                    // If the fragment was detached during the download, an
                                    // exception goes to emitter.onError in place of the value to
                                    // emitter.onNext.
                                    if (getActivity() == null) {
                                        DebugLog2.logMessage("handleSegmentView 下载完成之前已经点击返回");
                                        emitter.onError(new Exception("false"));
                                    } else {
                                        emitter.onNext("handleSegmentView");
                                        emitter.onComplete();
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    File f = tempFile;
                                    // The size is read from the partial temp file before it is
                                    // deleted below, using the same buckets as the success path.
                                    long len = (f.exists()) ? f.length() : -1L;
                                    String lenStr = (len == -1L) ? "-1" :
                                            (len == 0) ? "0" :
                                                    (len < 500) ? "<0.5k" :
                                                            (len < 1000) ? "<1k" :
                                                                    (len < 100000) ? "<100k" :
                                                                            (len < 500000) ? "<500k" :
                                                                                    (len < 1000000) ? "<1m" :
                                                                                            (len < 2000000) ? "<2m" :
                                                                                                    (len < 3000000) ? "<3m" : ">3m";
                                    Analytics.logEvent("downloadTFLite", "isSuccess", "Failure", "failureTfliteSize", lenStr);
                                    // A failed download may leave a partial file, so it is deleted.
                                    if (f.exists() && f.delete()) {
                                        DebugLog2.logMessage("delete TFLite.");
                                    }

                                    // Without a context there is no toast.
                                    if (getContext() != null) {
                                        Toast.makeText(getContext(), getString(R.string.process_failed), Toast.LENGTH_SHORT).show();
                                    }
                                    emitter.onError(e);
                                }
                            }).addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // A cancellation is logged to analytics here.
                            Analytics.logEvent("downloadTFLite", "isSuccess", "Cancel");
                        }
                    });
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        DebugLog2.logMessage("subscribe onnext:" + s);
                        // observeOn puts this on the main thread. Segmentation then moves to its
                        // own thread, and the overlay stays up until it posts its outcome.
                        // Clearing subscription lets a later press start a new chain.
                        runSegmentAsync();
                        if (subscription != null) {
                            subscription.dispose();
                            subscription = null;
                        }
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        DebugLog2.logMessage("subscribe error:" + throwable.getLocalizedMessage());
                        // After a failed or abandoned download, the overlay is hidden and
                        // subscription cleared, so the auto-cut button can try again.
                        hideLoading();
                        if (subscription != null) {
                            subscription.dispose();
                            subscription = null;
                        }
                    }
                });
    }

    private boolean isModelDownloaded() {
        return new File(modelPath).exists();
    }

    private void runSegmentAsync() {
        // Each call starts a fresh thread, outside the Rx chain.
        Thread thread = new Thread(() -> segmentImage());
        thread.start();
    }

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

    /**
     * Any exception from building the executor or from segmenting is printed and reported as a
     * failure, which only hides the overlay. Both outcomes go back through postTask.
     */
    private void segmentImage() {
        try {
            ImageSegmentExecutor executor = new ImageSegmentExecutor(getContext());
            ImageSegmentExecutor.ImageSegmentResult result = executor.segment(srcBitmap);
            postTask(() -> onSegmentSuccess(result));
        } catch (Exception e) {
            e.printStackTrace();
            postTask(() -> onSegmentFailed());
        }
    }
}
