/*
 * Lets the user place a photo on a square canvas and pick a backdrop for it: a blurred copy of the
 * photo, a solid color, or a pattern that is either tiled or shown as one image. setupViews first
 * sizes the canvas and the photo's view from the screen and the bitmap, then builds the views and
 * starts the blur on a worker thread. Choosing a color, a pattern or the blur clears the other two
 * selections. On complete, the container is drawn into a canvasSize square bitmap and handed to
 * handleResult off the main thread; results reaching onImageResult are posted to the delegate.
 */
package com.velritia.collage.relayout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.smudge.StackBlur;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.TImageButton;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collagemaker.R;

import java.util.List;

public class CustomRelayoutFragment extends BaseImageFragment implements ColorScrollView.OnColorSelectedListener, CollageBGScrollView.BgItemClickListener {

    private final String logTag = CustomRelayoutFragment.class.getSimpleName();
    private Bitmap sourceBitmap;
    private Bitmap blurredBitmap;
    /**
     * Side length, in pixels, of the square container and of the output bitmap.
     */
    private int canvasSize;
    private int viewWidth, viewHeight;
    private FrameLayout imageContainer;
    private ImageView bgImageView;
    private ImageView sourceImageView;
    private ColorScrollView colorScrollView;
    private CollageBGScrollView bgPageView;
    private TImageButton blurButton;
    /**
     * Source pixels per view pixel; for example, a 4000 px wide photo shown 1020 px wide gives
     * about 3.92.
     */
    private float scale = 1f;
    private int touchDownX, touchDownY;

    public static int getLayoutRes() {
        return R.layout.fragment_custom_relayout;
    }

    public static CustomRelayoutFragment newInstance() {
        CustomRelayoutFragment fragment = new CustomRelayoutFragment();
        fragment.setSaveToTemp(true);

        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setLayoutId(getLayoutRes());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The usable height subtracts 166 dp plus two 10 dp margins. At 3 px per dp on a 1080 by 1920
     * screen, the margin is 30 px, the height is 1920 - 498 - 60 = 1362, and canvasSize is
     * min(1020, 1362) = 1020. A 4000 by 3000 photo is wider than tall, so its view is 1020 by 765
     * and scale is 4000 / 1020. Square photos take the else branch and fill the whole canvas.
     * loadBitmap must return a bitmap here, since its size is read straight away.
     */
    private void calculateSizes() {
        sourceBitmap = loadBitmap();

        int cellSpace = DensityUtil.dp2px(10);
        int screenWidth = DensityUtil.getScreenWidth();
        int screenHeight = DensityUtil.getScreenHeight() - DensityUtil.dp2px(166) - cellSpace * 2;

        int imageWidth = sourceBitmap.getWidth();
        int imageHeight = sourceBitmap.getHeight();

        canvasSize = Math.min(screenWidth - cellSpace * 2, screenHeight);
        float ratio = 1.0f * imageWidth / imageHeight;
        //根据图片实际尺寸对原图进行缩放
        if (imageWidth > imageHeight) {
            viewWidth = canvasSize;
            viewHeight = (int) (canvasSize / ratio);
        } else {
            viewHeight = canvasSize;
            viewWidth = (int) (canvasSize * ratio);
        }

        scale = (float) imageWidth / viewWidth;
    }

    @Override
    protected void setupViews(ViewGroup contentView) {
        super.setupViews(contentView);
        // The sizes must exist before initViews, which uses canvasSize, viewWidth, viewHeight and
        // sourceBitmap.
        calculateSizes();
        initViews();
    }

    @Override
    protected void onImageResult(AdjustResult result) {
        // The result is handed off through postTask; with no delegate set, it is dropped.
        postTask(() -> deliverResult(result));
    }

    private FilterSelectListener delegate;

    public void setDelegate(FilterSelectListener delegate) {
        this.delegate = delegate;
    }

    private void deliverResult(AdjustResult result) {
        if (delegate != null) {
            delegate.onFilterSelected(this, result);
        }
    }

    @Override
    protected void onTempResult(AdjustResult result) {

    }

    private void initViews() {
        imageContainer = findView(R.id.image_container);
        bgImageView = findView(R.id.iv_bg_view);
        colorScrollView = findView(R.id.color_select_view);
        bgPageView = findView(R.id.bg_page_view);

        blurButton = findView(R.id.btn_blur);
        blurButton.setSelectColor(getResources().getColor(R.color.light_blue));
        TImageButton cancelButton = findView(R.id.lsq_cancelButton);
        TImageButton completeButton = findView(R.id.lsq_completeButton);

        cancelButton.setOnClickListener(buttonClickListener);
        completeButton.setOnClickListener(buttonClickListener);
        blurButton.setOnClickListener(buttonClickListener);

        colorScrollView.setListener(this);
        loadPatternList();

        //设置容器大小
        FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        containerLayoutParams.width = canvasSize;
        containerLayoutParams.height = canvasSize;
        imageContainer.requestLayout();

        //设置图片
        sourceImageView = new ImageView(getContext());
        sourceImageView.setImageBitmap(sourceBitmap);
        // The photo is centred in the square container at its scaled size, leaving empty bands on
        // the shorter side.
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER);
        imageContainer.addView(sourceImageView, imageLayoutParams);

        imageContainer.setOnTouchListener(touchListener);
        // The blur runs in the background. blurredBitmap stays null until it finishes, so pressing
        // blur earlier shows no image until then.
        startBlurTask();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) (event.getY() - 0);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DebugLog2.logFormat("ACTION_DOWN x:%d, y:%d", x, y);
                    touchDownX = x;
                    touchDownY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    DebugLog2.logMessage("ACTION_UP");
                    break;

                case MotionEvent.ACTION_CANCEL:
                    DebugLog2.logMessage("ACTION_CANCEL");
                    break;

                case MotionEvent.ACTION_MOVE:
                    DebugLog2.logFormat("ACTION_MOVE x:%d,y:%d", x, y);
                    break;
            }
            // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
            return true;
        }
    };

    private void startBlurTask() {
        new Thread(() -> computeBlurredBackground()).start();
    }

    /**
     * Runs on a worker thread with blur radius 60; only the view updates are posted back. The
     * blurred backdrop is applied automatically when the blur button is already selected or no
     * background has been set yet, so a color or pattern chosen in the meantime is kept.
     */
    private void computeBlurredBackground() {
        if (sourceBitmap != null) {
            Bitmap blurred = StackBlur.stackBlur(sourceBitmap, 60);
            postTask(() -> {
                blurredBitmap = blurred;
                if (blurButton.isSelected() || bgImageView.getBackground() == null) {
                    onBlurClicked();
                }
            });
        }
    }

    private DebouncedClickListener buttonClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The blur button is matched by its view's id, and the other two buttons by resource
            // id.
            if (v.getId() == blurButton.getId()) {
                onBlurClicked();
            } else if (v.getId() == R.id.lsq_completeButton) {
                onCompleteClicked();
            } else if (v.getId() == R.id.lsq_cancelButton) {
                onCancelClicked();
            }
        }
    };

    private void onCancelClicked() {
        close();
    }

    /**
     * Puts the blurred photo in the image slot over whatever background color remains, resets the
     * color strip to index 0 and clears the pattern pick.
     */
    private void onBlurClicked() {
        bgImageView.setImageBitmap(blurredBitmap);
        blurButton.setSelected(true);
        colorScrollView.setColorSelected(0);
        bgPageView.clearSelection();
    }

    private void onCompleteClicked() {
        // Rendering runs on the main thread and handleResult runs off it.
        buildResult();
    }

    private void buildResult() {
        AdjustResult result = new AdjustResult();
        result.bitmap = renderResultBitmap();
        new Thread(() -> handleResult(result)).start();
    }

    /**
     * Draws the photo scaled by 1 / scale at the top-left, then draws the whole container view
     * tree over it, so the output matches what the container shows. On an exception the error is
     * printed, and the method returns null or a partly drawn bitmap.
     */
    private Bitmap renderResultBitmap() {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.save();

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4);
            Matrix matrix = new Matrix();
            // For example, with scale 3.92 a 4000 by 3000 photo is drawn at about 1020 by 765.
            float xScale = 1f / scale;
            float yScale = 1f / scale;
            matrix.postScale(xScale, yScale);
            //先绘制背景
            canvas.drawBitmap(sourceBitmap, matrix, paint);

            // Antialiasing and bitmap filtering apply to the container drawing so that scaled
            // images stay smooth.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            imageContainer.draw(canvas);
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void loadPatternList() {
        // The pattern strip always shows the default background list.
        List<PatternInfo> infoList = BackgroundGridsManager.getInstance().getDefaultBgInfos();
        bgPageView.setData(infoList);
        bgPageView.setItemClickListener(this);
    }

    /**
     * Clearing the image bitmap lets the solid color show, and the blur and pattern selections are
     * dropped.
     */
    @Override
    public void onColorSelected(int color, int index) {
        blurButton.setSelected(false);
        bgImageView.setImageBitmap(null);
        bgImageView.setBackgroundColor(color);
        bgPageView.clearSelection();
    }

    /**
     * The color strip resets to index 0, as in onBlurClicked, and decoding errors are printed.
     */
    @Override
    public void onItemClick(PatternInfo info) {
        blurButton.setSelected(false);
        colorScrollView.setColorSelected(0);

        try {
            Bitmap bg = info.getImageBitmap();
            // Without an image, the pattern's plain color is used.
            if (bg == null) {
                bgImageView.setImageBitmap(null);
                bgImageView.setBackgroundColor(info.getBgColor());
            } else {
                // Tiled patterns repeat across the background with no image set; other patterns
                // sit as the image over a white background.
                if (info.isTiledImage) {
                    bgImageView.setImageBitmap(null);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bg);
                    Shader.TileMode tileMode = Shader.TileMode.REPEAT;
                    drawable.setTileModeXY(tileMode, tileMode);
                    bgImageView.setBackground(drawable);
                } else {
                    bgImageView.setBackgroundColor(Color.WHITE);
                    bgImageView.setImageBitmap(bg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
