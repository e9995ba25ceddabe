/*
 * A photo-editing screen that lays text stickers over a photo and renders them into a bitmap at
 * the photo's own resolution. Setup loads the photo, binds the views and sizes the preview
 * container to fit the screen, then adds a first sticker after the first layout. The current
 * `mode` routes color picks and seek bar moves to font color, stroke or shadow. The values chosen
 * are kept in fields so they can be pushed back to the sticker view when the mode changes or
 * another sticker is selected. Completing renders on a worker thread and hands the result to the
 * one listener registered through `addOperation`.
 */
package com.velritia.collage.ui.custom.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.velritia.collage.analytics.Analytics;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.ui.common.BaseEditPhotoFragment;
import com.velritia.collage.ui.custom.CustomCropListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collagemaker.R;

/**
 * Acts as the font list's click listener and as the sticker view's delegate, so font picks and
 * sticker selection events come straight back into this fragment's fields.
 */
public class CustomTextStickerFragment extends BaseEditPhotoFragment implements TextFontScrollView.ItemClickedListener, TextStickerComposeView.Delegate {

    private ImageView imageView;
    private ImageView cancelButton;
    private ImageView completeButton;
    private ImageView colorTabButton;
    private ImageView fontTabButton;
    private ImageView addButton;
    private ImageView inputButton;
    private ImageView fontColorButton;
    private ImageView shadowColorButton;
    private ImageView strokeColorButton;
    private ImageView backgroundButton;

    private TextSeekBar shadowSeekBar;
    private TextSeekBar strokeSeekBar;

    private LinearLayout colorContainer;

    private FrameLayout fontContainer;
    private TextFontScrollView fontScrollView;

    private ColorScrollView colorScrollView;

    private TextStickerComposeView stickerView;

    private Bitmap sourceBitmap;

    private FrameLayout imageContainer;
    private NativeViewMulti bannerView;

    /**
     * Holds one of the `MODE_` constants below. The shared color strip and the shared seek bar
     * listener both branch on it, so it decides which property a color pick or a drag changes.
     */
    private int mode = 0; // 0 font color, 1 stroke, 2 shadow, 3 background
    /**
     * Stays 1.0 only until `adjustPreviewSize` runs, which `bindViews` calls before any sticker
     * can be drawn.
     */
    private float previewScale = 1.0f;
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * Seek bar units, not pixels. Shadow maps through `progress/100*20-10` and stroke through
     * `progress/5`, so the defaults 60 and 20 give a shadow offset of 2 and a stroke width of 4.
     */
    private int shadowProgress;
    private int shadowColor;
    private int fontColor;
    private int strokeProgress;
    private int strokeColor;
    private int maxProgress = 100;

    private static final int MODE_FONT_STYLE = 0;
    private static final int MODE_FONT_STROKE = 1;
    private static final int MODE_FONT_SHADOW = 2;
    private static final int MODE_FONT_BACKGROUND_COLOR = 3;

    private CustomCropListener textCallback;

    /**
     * Both seek bars share this listener, and it branches on `mode` rather than on which bar
     * fired. That works because `selectMode` keeps only the bar for the current mode visible.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mode == MODE_FONT_SHADOW) {
                // Example: progress 75 gives 0.75*20-10 = 5, and the label shows "25", so the
                // label is centered on 50 while the offset is centered on zero.
                int actualShadowOffset = (int) (((double) progress / 100.0) * 20 - 10); // [-10,10]
                stickerView.setTextStickerShadowOffset(actualShadowOffset);

                shadowProgress = progress;
                shadowSeekBar.setTextProgressString(String.valueOf(progress - 50));
            } else if (mode == MODE_FONT_STROKE) {
                // Integer division truncates: progress 20 to 24 all give width 4.
                int actualStrokeWidth = (int) (progress / 5);
                stickerView.setTextStickerStrokeWidth(actualStrokeWidth);
                strokeProgress = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * A single debounced listener serves every button and dispatches by view id. The debounce
     * keeps a quick double tap on complete from rendering twice through this path.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.lsq_cancelButton) {
                onCancel();
            } else if (v.getId() == R.id.lsq_completeButton) {
                onComplete();
            } else if (v.getId() == R.id.btn_text_color) {
                showColorPanel();
            } else if (v.getId() == R.id.btn_text_font) {
                showFontPanel();
            } else if (v.getId() == R.id.btn_text_add) {
                resetSticker();
            } else if (v.getId() == R.id.btn_text_input) {
                inputText();
            } else if (v.getId() == R.id.lsq_fontColorButton) {
                selectMode(MODE_FONT_STYLE);
            } else if (v.getId() == R.id.lsq_strokeColorButton) {
                selectMode(MODE_FONT_STROKE);
            }  else if (v.getId() == R.id.lsq_shadowColorButton) {
                selectMode(MODE_FONT_SHADOW);
            } else if (v.getId() == R.id.lsq_bg) {
                // the background button has no action
            }
        }
    };

    /**
     * Stores the picked color in the field for the current mode and pushes it to the sticker view.
     * In the stroke and shadow modes the stored width or offset is sent along with the color.
     * Background mode falls through with no change, and the strip and seek bars are then resynced.
     */
    private ColorScrollView.OnColorSelectedListener colorSelectListener = new ColorScrollView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color, int colorIndex) {
            // Analytics failures are swallowed so that a logging error never stops the color from
            // being applied.
            try {
                Analytics.logEvent("Text_Sticker_Color", String.format("Color_%d", mode), String.valueOf(colorIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mode == MODE_FONT_STYLE) {
                fontColor = color;
                stickerView.setTextStickerColor(color);
            } else if (mode == MODE_FONT_STROKE) {
                strokeColor = color;
                int actualStrokeWidth = (int) (strokeProgress / 5);
                stickerView.setTextStickerStrokeWidth(actualStrokeWidth);
                stickerView.setTextStickerStrokeColor(strokeColor);
            } else if (mode == MODE_FONT_SHADOW) {
                shadowColor = color;
                int actualShadowOffset = (int) (((double) shadowProgress / 100.0) * 20 - 10); // [-10,10]
                stickerView.setTextStickerShadowOffset(actualShadowOffset);
                stickerView.setTextShadowColor(shadowColor);
            }

            refreshSelectedState();
        }
    };

    public CustomTextStickerFragment() {
    }

    /**
     * Turns on saving to a temp location. Callers still need `addOperation`, or the result is
     * dropped by the null checks in `onPhotoPrepared` and `onPhotoSaved`.
     */
    public static CustomTextStickerFragment newInstance() {
        CustomTextStickerFragment fragment = new CustomTextStickerFragment();
        fragment.setSaveToTemp(true);
        return fragment;
    }

    /**
     * Keeps a single listener; a second call replaces the first.
     */
    public void addOperation(CustomCropListener listener) {
        textCallback = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout id must be set before the superclass inflates the view.
        setLayoutId(getLayoutId4());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews(ViewGroup rootView) {
        // `initDefaults` must run before `bindViews`, because `bindViews` reads `sourceBitmap` and
        // the progress fields to size the preview and prime the seek bars.
        super.setupViews(rootView);
        initDefaults();
        bindViews();
    }

    @Override
    protected void onRootReady(ViewGroup root) {
        super.onRootReady(root);
    }

    /**
     * Stroke and shadow start black here, but the first `resetSticker` (run after layout) sets
     * them to transparent. `selectMode` later turns transparent back into black.
     */
    private void initDefaults() {
        sourceBitmap = loadPhotoBitmap();

        shadowProgress = 60;
        strokeProgress = 20;
        strokeColor = Color.BLACK;
        shadowColor = Color.BLACK;
        fontColor = Color.WHITE;
    }

    private void bindViews() {
        imageView = (ImageView) findView(R.id.lsq_imageView);
        imageContainer = (FrameLayout) findView(R.id.ly_image_container);
        cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
        completeButton = (ImageView) findView(R.id.lsq_completeButton);
        colorTabButton = (ImageView) findView(R.id.btn_text_color);
        fontTabButton = (ImageView) findView(R.id.btn_text_font);
        inputButton = (ImageView) findView(R.id.btn_text_input);
        addButton = (ImageView) findView(R.id.btn_text_add);
        fontColorButton = (ImageView) findView(R.id.lsq_fontColorButton);
        strokeColorButton = (ImageView) findView(R.id.lsq_strokeColorButton);
        shadowColorButton = (ImageView) findView(R.id.lsq_shadowColorButton);
        backgroundButton = (ImageView) findView(R.id.lsq_bg);

        stickerView = (TextStickerComposeView) findView(R.id.lsq_text_stickerView);

        EditText inputView = (EditText) findView(R.id.edit_text_input);
        FrameLayout inputLayout = (FrameLayout) findView(R.id.ly_input);

        stickerView.setInputLayout(inputLayout);
        stickerView.setTextInput(inputView);
        stickerView.setDelegate(this);

        fontContainer = (FrameLayout) findView(R.id.ly_font_container);
        colorContainer = (LinearLayout) findView(R.id.ly_color_container);

        // font
        fontScrollView = (TextFontScrollView) findView(R.id.font_scroll_view);
        fontScrollView.setItemClickedListener(this);

        // color
        colorScrollView = (ColorScrollView) findView(R.id.color_scroll_view);
        colorScrollView.setListener(colorSelectListener);

        // shadow
        shadowSeekBar = (TextSeekBar) findView(R.id.shadow_seek_bar);
        shadowSeekBar.setProgress(shadowProgress);
        // The label shows `progress - 50`, so the default 60 reads "10".
        shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress-50));
        shadowSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        // Both bars stay hidden until `selectMode` picks stroke or shadow.
        shadowSeekBar.setVisibility(View.INVISIBLE);

        // stroke
        strokeSeekBar = (TextSeekBar) findView(R.id.stroke_seek_bar);
        strokeSeekBar.setProgress(strokeProgress);
        strokeSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        strokeSeekBar.setVisibility(View.INVISIBLE);

        cancelButton.setOnClickListener(this.clickListener);
        completeButton.setOnClickListener(this.clickListener);
        inputButton.setOnClickListener(this.clickListener);
        colorTabButton.setOnClickListener(this.clickListener);
        fontTabButton.setSelected(true);
        fontTabButton.setOnClickListener(this.clickListener);
        addButton.setOnClickListener(this.clickListener);
        // Marks font color as selected to match the initial `mode` of 0.
        fontColorButton.setSelected(true);
        fontColorButton.setOnClickListener(this.clickListener);
        strokeColorButton.setOnClickListener(this.clickListener);
        shadowColorButton.setOnClickListener(this.clickListener);
        backgroundButton.setOnClickListener(this.clickListener);

        // load Banner;
        loadBanner();

        // preview
        imageView.setImageBitmap(sourceBitmap);

        // The first sizing runs with the banner not yet loaded, so no banner height is reserved.
        // `onFirstShowAd` sizes again once a banner appears.
        adjustPreviewSize();

        // A one-shot layout listener adds the first sticker only after the container has its
        // computed size. It removes itself so that later layouts, such as the resize after a
        // banner loads, don't add more stickers.
        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resetSticker();
                imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Returns early when the banner is already visible, so the fade does not replay. A banner that
     * has not loaded is collapsed with GONE, so it takes no space.
     */
    private void updateBannerVisibility() {
        if (bannerView.hasLoaded()) {
            if (bannerView.getVisibility() == View.VISIBLE) {
                return;
            }

            bannerView.setVisibility(View.VISIBLE);
            if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                ViewAnimUtils.fadeVisibility(bannerView, 0);
            }
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * The ad ids are set only when both ids are non-empty, but an ad is fetched whenever ads are
     * enabled. When ads are off, the banner is simply hidden.
     */
    private void loadBanner() {
        bannerView = (NativeViewMulti) findView(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().adShowEnabled) {
            if (!TextUtils.isEmpty(AdConfigHelper.getInstance().bannerAdId) && !TextUtils.isEmpty(AdConfigHelper.getInstance().bannerSecondaryId)) {
                bannerView.setAdId("photopickbanner", AdConfigHelper.getInstance().bannerAdId, AdConfigHelper.getInstance().bannerSecondaryId);
            }

            bannerView.fetchAd();
            bannerView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked", "in", "TextSticker");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow", "in", "TextSticker");
                    // The preview is re-fitted first, so the container shrinks to leave 60dp for
                    // the banner, and then the banner is shown.
                    adjustPreviewSize();
                    updateBannerVisibility();
                }
            });

        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void adjustPreviewSize() {
        // The bottom reserve in dp is 165+60 = 225 without a banner and 285 with one, converted to
        // pixels before subtracting from the screen height.
        int bannerHeight = bannerView.hasLoaded() ? 60 : 0;
        int bottomHeight = 165 + 60 + bannerHeight;
        float availableHeight = DensityUtil.getScreenHeight() - DensityUtil.dp2px((float) bottomHeight);
        float availableWidth = DensityUtil.getScreenWidth();
        float imageWidth = this.sourceBitmap.getWidth();
        float imageHeight = this.sourceBitmap.getHeight();

        // compute scale to fit the screen
        float scale;
        // previewScale is source pixels per preview pixel. For example, a 4000x3000 photo in a
        // 1080x1500 area has aspect 1.33 > 0.72, so it fits to width: scale = 4000 / 1080 ≈ 3.70,
        // and the container becomes 1080x810. renderResult passes this scale to drawStickers to map
        // stickers back to full resolution.
        if (imageWidth / imageHeight > availableWidth / availableHeight) {
            // image is fit to width;
            scale = imageWidth / availableWidth;
        } else {
            // image is fit to height;
            scale = imageHeight / availableHeight;
        }

        this.previewScale = scale;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        // The int casts truncate, so the container can be up to one pixel smaller than the exact
        // scaled size.
        params.width = (int) (imageWidth / scale);
        params.height = (int) (imageHeight / scale);
        imageContainer.requestLayout();
    }

    private void onCancel() {
        handleBack();
    }

    private void onComplete() {
        // Renders on a worker thread, so saveResult runs off the main thread. onPhotoSaved posts
        // back to the UI thread before calling the listener. Nothing is saved if rendering failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdjustResult result = new AdjustResult();
                Bitmap srcImage = CustomTextStickerFragment.this.renderResult();
                result.bitmap = srcImage;
                if (srcImage == null) {
                    return;
                }

                CustomTextStickerFragment.this.saveResult(result);
            }
        }).start();
    }

    /**
     * Updates the sub-mode buttons and seek bar visibility and hides the font panel. It then
     * pushes the stored values for the new mode to the sticker view, so the sticker shows them
     * without waiting for a new pick.
     */
    private void selectMode(int newMode) {
        this.mode = newMode;

        this.fontColorButton.setSelected(newMode == MODE_FONT_STYLE);
        this.shadowColorButton.setSelected(newMode == MODE_FONT_SHADOW);
        this.strokeColorButton.setSelected(newMode == MODE_FONT_STROKE);
        this.shadowSeekBar.setVisibility(newMode == MODE_FONT_SHADOW ? View.VISIBLE : View.INVISIBLE);
        this.strokeSeekBar.setVisibility(newMode == MODE_FONT_STROKE ? View.VISIBLE : View.INVISIBLE);
        this.fontContainer.setVisibility(View.INVISIBLE);


        // A transparent value here means the value was cleared by `resetSticker`. Replacing it
        // with black makes the first switch into stroke or shadow show a visible outline or shadow
        // and highlight black in the strip.
        if (strokeColor == Color.TRANSPARENT) {
            strokeColor = Color.BLACK;
        }

        if (shadowColor == Color.TRANSPARENT) {
            shadowColor = Color.BLACK;
        }

        // Picks which stored color the strip should highlight for the new mode.
        int selectedColor = (newMode == MODE_FONT_STYLE) ? fontColor :
                ((newMode == MODE_FONT_STROKE) ? strokeColor : shadowColor);
        this.colorScrollView.setColorSelected(selectedColor);

        if (newMode == MODE_FONT_STROKE) {
            this.stickerView.setTextStickerStrokeColor(strokeColor);
            this.stickerView.setTextStickerStrokeWidth((strokeProgress / 5));
            this.strokeSeekBar.setProgress(strokeProgress);
        } else if (newMode == MODE_FONT_SHADOW) {
            this.stickerView.setTextShadowColor(shadowColor);
            this.shadowSeekBar.setProgress(shadowProgress);
            this.shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress-50));
            int actualShadowOffset = (int) (((double) shadowProgress / 100.0) * 20 - 10); // [-10,10]
            this.stickerView.setTextStickerShadowOffset(actualShadowOffset);
        } else if (newMode == MODE_FONT_BACKGROUND_COLOR) {
            this.stickerView.setTextBGColor(backgroundColor);
        }

    }

    /**
     * Switches between the color and font panels by visibility alone; the panels themselves keep
     * their state.
     */
    private void showColorPanel() {
        colorTabButton.setSelected(true);
        fontTabButton.setSelected(false);
        colorContainer.setVisibility(View.VISIBLE);
        fontContainer.setVisibility(View.INVISIBLE);
    }

    private void showFontPanel() {
        colorTabButton.setSelected(false);
        fontTabButton.setSelected(true);
        colorContainer.setVisibility(View.INVISIBLE);
        fontContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Brings the strip and seek bars in line with the stored fields for the current mode. When
     * `setProgress` changes the value, it notifies `seekBarListener`, which applies the same width
     * or offset again.
     */
    private void refreshSelectedState() {
        if (this.mode == MODE_FONT_STYLE) {
            this.colorScrollView.setColorSelected(fontColor);
        } else if (this.mode == MODE_FONT_STROKE) {
            this.strokeSeekBar.setProgress(strokeProgress);

            this.colorScrollView.setColorSelected(strokeColor);
            int actualStrokeWidth = (int) (strokeProgress / 5);
            this.stickerView.setTextStickerStrokeWidth(actualStrokeWidth);
        } else if (this.mode == MODE_FONT_SHADOW) {
            this.shadowSeekBar.setProgress(shadowProgress);
            this.shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress-50));
            this.colorScrollView.setColorSelected(shadowColor);
            int actualShadowOffset = (int) (((double) shadowProgress / 100.0) * 20 - 10); // [-10,10]
            this.stickerView.setTextStickerShadowOffset(actualShadowOffset);
        }
    }

    /**
     * Adds a new text sticker and resets the stored fields to defaults. Stroke and shadow become
     * transparent, meaning not yet chosen. No UI is refreshed here; the buttons and strip update
     * on the next mode switch or pick.
     */
    private void resetSticker() {
        this.stickerView.addText();
        fontColor = Color.WHITE;
        shadowColor = Color.TRANSPARENT;
        strokeColor = Color.TRANSPARENT;

        shadowProgress = 60;
        strokeProgress = 20;
    }

    /**
     * Opens editing on the currently selected sticker and then shows the input field.
     */
    private void inputText() {
        stickerView.editSelectedText();
        stickerView.showTextInput();
    }

    @Override
    public void onTextChanged(String text) {

    }

    @Override
    public void onFontSelected(TextFontInfo fontInfo) {
        // `stickerView` is null until `bindViews` runs, so font picks that arrive earlier are
        // ignored.
        if (fontInfo != null && stickerView != null) {
            stickerView.setTextFontInfo(fontInfo);

            try {
                Analytics.logEvent("Text_Sticker_Font", "FontName", String.valueOf(fontInfo.displayName));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onTextStickerCountChanged(int fontSize) {

    }

    /**
     * Reads the selected sticker's style back into the fields, so later picks and drags start from
     * that sticker's values. The parameter shadows the field of the same name.
     */
    @Override
    public void onTextStickerSelected(TextStickerView stickerView) {
        DebugLog2.logMessage("didSelectTextSticker");
        if (stickerView != null) {
            TextItem layoutInfo = stickerView.getStickerLayoutInfo();
            if (layoutInfo != null) {
                // Inverts the seek bar mappings: an offset of 2 gives (2+10)*5 = 60, and a stroke
                // width of 4 gives 4*5 = 20. That is the same progress the defaults started from.
                shadowProgress = (int)((layoutInfo.shadowOffset + 10.0f)*5.0f);
                strokeProgress = (int)(layoutInfo.strokeWidth*5.0f);
                shadowColor = layoutInfo.shadowColor;
                strokeColor = layoutInfo.strokeColor;
                fontColor = layoutInfo.textColor;

                refreshSelectedState();
            }
        }
    }

    @Override
    public void onTextStickerStartMove(TextStickerView stickerView) {

    }

    /**
     * Draws the source photo at the origin, then asks the sticker view to draw its stickers scaled
     * by `previewScale`, so stickers placed on the smaller preview land at matching spots in the
     * full-size image.
     */
    private Bitmap renderResult() {
        DebugLog2.logMessage("makeResultImage scale: " + this.previewScale + " srcImage.w:" + this.sourceBitmap.getWidth() + " StickerView:" + this.stickerView.getWidth());

        Bitmap srcImage = null;
        try {
            // The output keeps the source resolution. If allocation or drawing fails, null is
            // returned.
            srcImage = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(srcImage);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4.0f);

            canvas.drawBitmap(this.sourceBitmap, 0.0f, 0.0f, paint);
            // The filter is set after the photo is drawn, so its anti-alias and bitmap-filter
            // flags apply only to the sticker drawing.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            this.stickerView.drawStickers(canvas, this.previewScale, paint);
        } catch (Exception e) {
            // Both ordinary exceptions and `OutOfMemoryError` are caught. A partly drawn bitmap is
            // recycled at once so its memory is freed, and the caller gets null.
            Crashlytics.logException(e);
            if (srcImage != null) {
                srcImage.recycle();
                srcImage = null;
            }
        } catch (OutOfMemoryError o) {
            Crashlytics.logException(o);
            if (srcImage != null) {
                srcImage.recycle();
                srcImage = null;
            }
        }

        return srcImage;
    }

    /**
     * Unlike `onPhotoSaved`, this calls the listener directly on whatever thread invokes it.
     */
    @Override
    protected void onPhotoPrepared(AdjustResult result) {
        if (textCallback != null) {
            textCallback.onChildResult(CustomTextStickerFragment.this, result);
        }
    }

    @Override
    protected void onPhotoSaved(final AdjustResult result) {
        postToUi(new Runnable() {
            @Override
            public void run() {

                if (textCallback != null) {
                    textCallback.onChildResult(CustomTextStickerFragment.this, result);
                }
            }
        });
    }

    /**
     * Static so the layout id can be read without an instance; `onCreateView` uses it.
     */
    public static int getLayoutId4() {
        return R.layout.fragment_layout_custom_text_sticker;
    }
}
