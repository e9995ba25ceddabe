/*
 * Shows the loaded photo fitted inside a square canvas over a background the user picks, then
 * exports the square as one bitmap. When the root view is ready, computeLayoutSize loads the photo
 * and sizes the canvas and the fitted image, and bindViews builds the views and starts a worker
 * thread that blurs the photo. The background choices are a blurred copy of the photo, a solid
 * color, or a pattern that is tiled or shown as an image. Picking one clears the selection state
 * of the others. On complete, the canvas is drawn into a bitmap on the UI thread and saved on a
 * worker thread, and onPhotoSaved hands the result to the registered listener on the UI thread.
 */
package com.velritia.collage.ui.relayout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.ui.common.BaseEditPhotoFragment;
import com.velritia.collage.ui.custom.CustomCropListener;
import com.velritia.collage.ui.smudge.StackBlur;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.view.TImageButton;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collagemaker.R;

import java.util.List;

/**
 * Receives selection callbacks from the color strip and the pattern strip, and so acts as the
 * single place that decides which background is active.
 */
public class CustomRelayoutFragment extends BaseEditPhotoFragment
        implements ColorScrollView.OnColorSelectedListener, CollageBGScrollView.BgItemClickListener {

    private final String tag = "CustomRelayoutFragment";

    private CustomCropListener listener;

    private TImageButton blurButton;
    private ImageView bgImageView;
    private ColorScrollView colorSelectView;
    private CollageBGScrollView bgPageView;

    private FrameLayout imageContainer;
    private ImageView contentImageView;

    /**
     * Loaded once in computeLayoutSize, then shared by the content view, the blur thread and
     * captureCanvas.
     */
    private Bitmap sourceBitmap;
    /**
     * Stays null until the blur thread posts its result to the UI thread.
     */
    private Bitmap blurBitmap;

    /**
     * Side in pixels of the square container and of the bitmap that captureCanvas produces.
     */
    private int canvasSize;

    /**
     * Fitted display size of the photo: the longer side equals canvasSize and the other side keeps
     * the photo's aspect ratio.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Written only on ACTION_DOWN.
     */
    private int touchDownX;
    private int touchDownY;

    /**
     * Source pixels per displayed pixel. It stays 1 until computeLayoutSize runs.
     */
    private float scaleRatio = 1.0f;

    public static CustomRelayoutFragment newInstance() {
        CustomRelayoutFragment fragment = new CustomRelayoutFragment();
        fragment.setSaveToTemp(true);
        return fragment;
    }

    public void addOperation(CustomCropListener listener) {
        this.listener = listener;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setLayoutId(getLayoutId6());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onRootReady(ViewGroup rootView) {
        super.onRootReady(rootView);
        // Must run before bindViews, which reads sourceBitmap, canvasSize and the image sizes.
        computeLayoutSize();
        bindViews();
    }

    /**
     * Example at a density where 10dp is 30px and 166dp is 498px, on a 1080x1920 screen: width =
     * 1080-60 = 1020 and height = 1920-498-60 = 1362, so canvasSize = 1020. A 4000x3000 photo has
     * radio 1.333 and takes the landscape branch, giving 1020x765. A square photo takes the else
     * branch and gets canvasSize on both sides.
     */
    private void computeLayoutSize() {
        sourceBitmap = loadPhotoBitmap();
        int margin = DensityUtil.dp2px(10.0f);
        int width = DensityUtil.getScreenWidth();
        int height = DensityUtil.getScreenHeight();
        int bottomBarHeight = DensityUtil.dp2px(166.0f);
        width -= margin * 2;
        height -= bottomBarHeight;
        height -= margin * 2;

        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        canvasSize = Math.min(width, height);
        float radio = sourceWidth * 1.0f / sourceHeight;
        if (sourceWidth > sourceHeight) {
            imageWidth = canvasSize;
            imageHeight = (int) (imageWidth / radio);
        } else {
            imageHeight = canvasSize;
            imageWidth = (int) (imageHeight * radio);
        }

        // For the 4000-wide example this is 4000/1020 ≈ 3.92. captureCanvas divides by it to draw
        // the source at display size.
        scaleRatio = sourceWidth / (imageWidth * 1.0f);
    }

    private void bindViews() {
        imageContainer = (FrameLayout) findView(R.id.image_container);
        bgImageView = (ImageView) findView(R.id.iv_bg_view);
        colorSelectView = (ColorScrollView) findView(R.id.color_select_view);
        bgPageView = (CollageBGScrollView) findView(R.id.bg_page_view);
        blurButton = (TImageButton) findView(R.id.btn_blur);

        blurButton.setSelectColor(getResources().getColor(R.color.light_blue));
        TImageButton cancelButton = (TImageButton) findView(R.id.lsq_cancelButton);
        TImageButton completeButton = (TImageButton) findView(R.id.lsq_completeButton);

        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        blurButton.setOnClickListener(clickListener);
        colorSelectView.setListener(this);

        loadPatterns();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        // Forces the container to a square of canvasSize so that the captured bitmap matches it.
        lp.width = lp.height = canvasSize;
        imageContainer.requestLayout();

        contentImageView = new ImageView(getContext());
        contentImageView.setImageBitmap(sourceBitmap);
        // Gravity.CENTER letterboxes the fitted image inside the square, leaving background
        // visible on the short axis.
        imageContainer.addView(contentImageView,
                new FrameLayout.LayoutParams(imageWidth, imageHeight, Gravity.CENTER));
        imageContainer.setOnTouchListener(touchListener);

        // Started last so that blurButton and bgImageView exist when the blurred result is posted
        // back.
        startBlurTask();
    }

    private void loadPatterns() {
        List<PatternInfo> patterns = BackgroundGridsManager.getInstance().getDefaultBgInfos();
        bgPageView.setData(patterns);
        bgPageView.setItemClickListener(this);
    }

    private void startBlurTask() {
        new Thread(() -> blurInBackground()).start();
    }

    /**
     * StackBlur with radius 60 runs on the worker thread. Only the assignment and the view updates
     * happen inside postToUi.
     */
    private void blurInBackground() {
        if (sourceBitmap != null) {
            Bitmap blurred = StackBlur.stackBlur(sourceBitmap, 60);
            postToUi(() -> {
                blurBitmap = blurred;
                // The blur is applied only when blur is still selected or no background has been
                // set yet. A color chosen while the blur was running sets a background and so
                // stays in place.
                if (blurButton.isSelected() || bgImageView.getBackground() == null) {
                    restoreDefaultBackground();
                }
            });
        }
    }

    private void onCancel() {
        exitEditMode();
    }

    private void onComplete() {
        // The canvas is captured on the UI thread. saveResult is reached from a worker thread,
        // not from the UI thread.
        exportAndSubmit();
    }

    private void exportAndSubmit() {
        AdjustResult result = new AdjustResult();
        result.bitmap = captureCanvas();
        new Thread(() -> saveResult(result)).start();
    }

    /**
     * Makes the blurred photo the background, marks the blur button selected, moves the color
     * strip to position 0 and clears the pattern strip.
     */
    private void restoreDefaultBackground() {
        bgImageView.setImageBitmap(blurBitmap);
        blurButton.setSelected(true);

        colorSelectView.setColorSelected(0);
        bgPageView.clearSelection();
    }

    /**
     * Returns null when creating or drawing the bitmap throws, because the exception is only
     * printed.
     */
    private Bitmap captureCanvas() {
        Bitmap blendBitmap = null;
        try {
            blendBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(blendBitmap);
            canvas.save();
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4);

            Matrix matrix = new Matrix();
            // Draws the full-size source at display size anchored at the top-left, beneath what
            // the container then draws.
            matrix.postScale(1.0f / scaleRatio, 1.0f / scaleRatio);
            canvas.drawBitmap(sourceBitmap, matrix, paint);
            // The draw filter is set after drawBitmap, so it affects only the container drawing
            // that follows.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            // Renders the container and its children, including the centered content image, at the
            // container's own coordinates.
            imageContainer.draw(canvas);
            canvas.restore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return blendBitmap;
    }

    @Override
    public void onColorSelected(int color, int position) {
        // Picking a color cancels the blur and pattern choices: the image is cleared so that the
        // solid color behind it shows.
        blurButton.setSelected(false);

        bgImageView.setImageBitmap(null);
        bgImageView.setBackgroundColor(color);
        bgPageView.clearSelection();
    }

    @Override
    public void onItemClick(PatternInfo patternInfo) {
        blurButton.setSelected(false);
        colorSelectView.setColorSelected(0);

        // Three cases: no bitmap gives the pattern's solid color; a tiled bitmap becomes a
        // repeating background drawable with no image; any other bitmap is shown as the image over
        // white.
        try {
            Bitmap bitmap = patternInfo.getImageBitmap();
            if (bitmap == null) {
                bgImageView.setImageBitmap(null);
                bgImageView.setBackgroundColor(patternInfo.getBgColor());
            } else if (patternInfo.isTiledImage) {
                bgImageView.setImageBitmap(null);

                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bgImageView.setBackground(drawable);
            } else {
                bgImageView.setBackgroundColor(Color.WHITE);
                bgImageView.setImageBitmap(bitmap);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are relative to the container and truncated to int.
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DebugLog2.logFormat("ACTION_DOWN x:%d, y:%d", x, y);
                    touchDownX = x;
                    touchDownY = y;

                    break;
                case MotionEvent.ACTION_MOVE:
                    DebugLog2.logFormat("ACTION_MOVE x:%d,y:%d", x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    DebugLog2.logMessage("ACTION_UP");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    DebugLog2.logMessage("ACTION_CANCEL");
                    break;
            }
            // Returning true consumes every event, so the container keeps receiving the move and
            // up events that follow a down.
            return true;
        }
    };

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The blur button is matched by its runtime id, and the other two buttons by resource
            // id.
            if (v.getId() == blurButton.getId()) {
                restoreDefaultBackground();
            } else if (v.getId() == R.id.lsq_completeButton) {
                onComplete();
            } else if (v.getId() == R.id.lsq_cancelButton) {
                onCancel();
            }
        }
    };

    @Override
    protected void onPhotoPrepared(AdjustResult result) {

    }

    @Override
    protected void onPhotoSaved(AdjustResult result) {
        // Posted so that the listener's onChildResult always runs on the UI thread.
        postToUi(() -> onEditResult(result));
    }

    private void onEditResult(AdjustResult result) {
        if (listener != null) {
            listener.onChildResult(this, result);
        }
    }

    public static int getLayoutId6() {
        return R.layout.fragment_custom_relayout;
    }
}
