/*
 * Lets the user place text stickers over a source bitmap and style them, then renders a flattened
 * copy at the source's own pixel size. setupViews loads the bitmap and default style values, wires
 * every control, and after the first layout pass adds a starting text and applies any preset font.
 * The shared editMode field (0 fill, 1 stroke, 2 shadow) decides which branch the seek bar
 * listener, the text colour listener and refreshControls take. The fields shadowProgress,
 * strokeWidth and the three colours mirror the selected sticker so the controls can be resynced.
 * Completing renders on a worker thread and hands the result to handleResult. The fragment
 * registers as a billing listener in initViews and unregisters in onDestroy.
 */
package com.velritia.collage.ui.custom.text;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.analytics.Analytics;

import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.text.helpr.FontManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collage.view.compose.framebg.PatternGroupScrollView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as delegate for the sticker view, the font list, the background pattern page and group
 * strip, and billing events, so all their callbacks land here.
 */
public class TextStickerFragment extends BaseImageFragment implements TextStickerComposeView.Delegate, TextFontScrollView.ItemClickedListener,
		CollageBGScrollView.BgItemClickListener, PatternGroupScrollView.GroupSelectListener, BillingHelper.BillingListener {
	private ImageView imageView;

	private FrameLayout imageContainer;
	private ImageView cancelButton;
	private ImageView completeButton;

	private ImageView inputButton;

	private ImageView fontTab;
	private ImageView colorTab;
	private ImageView addButton;

	private ImageView fontColorButton; //字体颜色
	private ImageView strokeColorButton; //描边颜色
	private ImageView shadowColorButton; //阴影颜色

	private TextStickerComposeView stickerView;
	private TextFontScrollView fontScrollView;
	private ColorScrollView colorScrollView;
	private LinearLayout colorContainer;
	private FrameLayout fontContainer;

	private LinearLayout bgContainer;

	private PatternGroupScrollView patternGroupView;

	private FrameLayout closeButton;
	private RelativeLayout functionView;

	//文字背景
	private FrameLayout bgBackButton;
	private FrameLayout bgColorView;
	private ColorScrollView bgColorScrollView;
	private CollageBGScrollView bgPageView;

	private NativeViewMulti bannerAdView;

	private ImageView bgColorTab;

	/**
	 * Only switchColorMode changes this, and it drives the seekBarListener, textColorListener and
	 * refreshControls branches.
	 */
	private int editMode = 0; //0输入字体, 1描边, 2阴影
	/**
	 * Source pixels per on-screen container pixel, set by layoutImageContainer and used by
	 * renderResultBitmap to map stickers back. For example, a 2000 px wide source shown 1000 px
	 * wide gives 2.0.
	 */
	private float scale = 1.0f;
	private int selectedIndex = 0;

	private int maxProgress = 100;

	//当前阴影的偏移 ， 影响UI的显示
	private int shadowProgress;
	/**
	 * Seek bar progress, not pixels: the width applied to the sticker is progress / 5, so 20 gives
	 * 4.
	 */
	private int strokeWidth;

	/**
	 * Resource id of a font to preselect. Only values above 0 are applied, and only once, in the
	 * first-layout callback, so set it before the view is laid out.
	 */
	private int fontId = 0;

	/**
	 * A value of 0 means unset. switchColorMode turns a 0 stroke or shadow colour into black, so a
	 * transparent pick also counts as unset there.
	 */
	private int shadowColor, fontColor, strokeColor;

	/**
	 * May be null; both result paths check it before calling.
	 */
	private FilterSelectListener stickerCallback;

	/**
	 * Its size drives both the on-screen container size and the size of the rendered output.
	 */
	private Bitmap sourceBitmap;

	public static TextStickerFragment newInstance() {
		TextStickerFragment fragment = new TextStickerFragment();
		fragment.setSaveToTemp(true);
		return fragment;
	}

	public void setCallback(FilterSelectListener c) {
		this.stickerCallback = c;
	}

	public void setFontId(int fontid) {
		this.fontId = fontid;
	}

	/**
	 * Reveals the banner only once it has loaded. The early return keeps the slide animation from
	 * replaying when it is already visible, and an unloaded banner is kept GONE.
	 */
	private void updateBannerVisibility() {
		if (bannerAdView.hasLoaded()) {

			if  (bannerAdView.getVisibility() == View.VISIBLE) {
				return;
			}

			bannerAdView.setVisibility(View.VISIBLE);
			if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
				ViewAnimUtils.slideHorizontal(bannerAdView, 0);
			}
		} else {
			bannerAdView.setVisibility(View.GONE);
		}
	}

	public static int getLayoutId() {
		return R.layout.fragment_layout_custom_text_sticker;
	}

	@Override
	protected void setupViews(ViewGroup view) {
		// initDefaults must run before initViews, because initViews reads sourceBitmap,
		// shadowProgress and strokeWidth.
		super.setupViews(view);

		initDefaults();
		initViews();
	}

	//预加载内容
	private void initDefaults() {
		//编辑文字图片
		sourceBitmap = loadBitmap();
		// A progress of 60 maps to a shadow offset of +2, and a stroke progress of 20 maps to
		// width 4. resetTextState later sets the stroke and shadow colours back to 0.
		shadowProgress = 60;
		strokeWidth = 20;
		shadowColor = Color.BLACK;
		strokeColor = Color.BLACK;
		fontColor = Color.WHITE;

	}

	private void initViews() {
		imageView = findView(R.id.lsq_imageView);
		imageContainer = findView(R.id.ly_image_container);
		cancelButton = findView(R.id.lsq_cancelButton);
		completeButton = findView(R.id.lsq_completeButton);
		colorTab = findView(R.id.btn_text_color);
		fontTab = findView(R.id.btn_text_font);
		inputButton = findView(R.id.btn_text_input);
		addButton = findView(R.id.btn_text_add);
		fontColorButton = findView(R.id.lsq_fontColorButton);
		strokeColorButton = findView(R.id.lsq_strokeColorButton);
		shadowColorButton = findView(R.id.lsq_shadowColorButton);
		bgColorTab = findView(R.id.btn_text_bg_color);

		closeButton = findView(R.id.btn_text_close);

		closeButton.setVisibility(View.VISIBLE);

		stickerView = findView(R.id.lsq_text_stickerView);

		EditText inputEdit = findView(R.id.edit_text_input);
		FrameLayout inputLayout = findView(R.id.ly_input);
		// The sticker view owns the input layout and edit text, and shows or hides them itself
		// through showTextInput.
		stickerView.setInputLayout(inputLayout);
		stickerView.setTextInput(inputEdit);

		stickerView.setDelegate(this);

		functionView = findView(R.id.layout_text_function_view);

		//font
		fontContainer = findView(R.id.ly_font_container);
		//color
		colorContainer = findView(R.id.ly_color_container);

		fontScrollView = findView(R.id.font_scroll_view);
		fontScrollView.setItemClickedListener(this);

		//bg view
		initBgPanel();

		colorScrollView = findView(R.id.color_scroll_view);
		colorScrollView.setListener(textColorListener);

		shadowSeekBar = findView(R.id.shadow_seek_bar);
		shadowSeekBar.setProgress(shadowProgress);
		// The label is progress minus 50, so 60 shows "10". The offset applied in seekBarListener
		// is one fifth of that, 60 / 100 * 20 - 10 = 2.
		shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress - 50)); //shadow offset 使用偏移
		shadowSeekBar.setOnSeekBarChangeListener(seekBarListener);
		// Both seek bars stay hidden until switchColorMode selects stroke or shadow mode.
		shadowSeekBar.setVisibility(View.INVISIBLE);

		strokeSeekBar = findView(R.id.stroke_seek_bar);
		strokeSeekBar.setProgress(strokeWidth);
		strokeSeekBar.setOnSeekBarChangeListener(seekBarListener);
		strokeSeekBar.setVisibility(View.INVISIBLE);

		cancelButton.setOnClickListener(clickListener);
		completeButton.setOnClickListener(clickListener);

		inputButton.setOnClickListener(clickListener);

		colorTab.setOnClickListener(clickListener);

		// The font panel is the starting tab; showFontPanel returns early while this tab is
		// selected.
		fontTab.setSelected(true);
		fontTab.setOnClickListener(clickListener);

		addButton.setOnClickListener(clickListener);

		fontColorButton.setSelected(true);
		fontColorButton.setOnClickListener(clickListener);

		strokeColorButton.setOnClickListener(clickListener);

		shadowColorButton.setOnClickListener(clickListener);

		bgColorTab.setOnClickListener(clickListener);

		closeButton.setOnClickListener(clickListener);

		// Must come before layoutImageContainer, which reads bannerAdView.hasLoaded().
		initBannerAd();

		//设置图像
		imageView.setImageBitmap(sourceBitmap);
		layoutImageContainer();

		// Waits until the container has been laid out. The listener removes itself first, because
		// every later layout pass would otherwise add another text and reapply the font.
		imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//初始进来显示默认效果
				imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				resetTextState();

				restoreSelectedFont();
			}
		});

		// Paired with removeListener in onDestroy.
		BillingHelper.getInstance().addListener(this);

	}

	private void initBannerAd() {
		bannerAdView = findView(R.id.banner_native_view);

		// With ads disabled, no callback is set and the banner stays GONE, so layoutImageContainer
		// reserves no banner space unless hasLoaded reports true.
		if (AdConfigHelper.getInstance().isAdEnabled()) {
			bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {

				@Override
				public void onFirstShowAd() {
					Analytics.logEvent("BannerADShow","in", "TextSticker");

					// Re-runs the layout so the container shrinks to leave 60 dp for the banner,
					// then shows the banner.
					layoutImageContainer();

					updateBannerVisibility();
				}

				@Override
				public void onClickedAd() {
					Analytics.logEvent("BannerADClicked","in", "TextSticker");
				}
			});
		} else {
			bannerAdView.setVisibility(View.GONE);
		}
	}

	/**
	 * The group strip gets every display group, and the page view starts with the first group's
	 * patterns, or an empty list when there are no groups.
	 */
	private void initBgPanel() {
		bgBackButton = findView(R.id.btn_text_bg_back);
		bgBackButton.setOnClickListener(clickListener);

		bgColorView = findView(R.id.ly_text_bg_color_view);
		bgColorView.setVisibility(View.INVISIBLE);
		bgColorScrollView = findView(R.id.color_text_bg_view);
		bgPageView = findView(R.id.text_bg_page_view);
		patternGroupView = findView(R.id.text_bg_group_view);
		bgContainer = findView(R.id.sub_text_bg_view_container);

		bgColorScrollView.setListener(bgColorListener);

		//Pattern
		ArrayList<PatternInfo> patternList = new ArrayList<>();


		List<PatternGroupInfo> patternGroups = new ArrayList<>();

		patternGroups.addAll(BackgroundGridsManager.getInstance().getDisplayGroups());

		patternGroupView.setData(patternGroups);

		if (patternGroups.size() > 0) {
			patternList = patternGroups.get(0).getBgInfos();
		}

		bgPageView.setData(patternList);

		bgPageView.setItemClickListener(this);
		patternGroupView.setItemClickListener(this);
	}

	/**
	 * Adds a new text (used by the add button and by the first layout) and resets the tracked
	 * style. Stroke and shadow colours go to 0, meaning unset, so switchColorMode later
	 * substitutes black.
	 */
	private void resetTextState() {
		stickerView.addText();
		shadowProgress = 60;
		strokeWidth = 20;
		shadowColor = 0;
		strokeColor = 0;
		fontColor = Color.WHITE;
	}

	private void restoreSelectedFont() {
		if (fontId > 0) {
			fontScrollView.setSelectedId(fontId);

			// A null lookup result is harmless, because onFontSelected ignores null.
			TextFontInfo fontInfo = FontManager.getInstance().findFontByResId(fontId);
			onFontSelected(fontInfo);
		}
	}

	//画布尺寸
	private void layoutImageContainer() {
		// Height left for the image is the screen height minus 90 dp, plus 60 dp more when a
		// banner has loaded.
		int extraHeight = 0;
		if (bannerAdView.hasLoaded()) {
			extraHeight += 60;
		}

		int screenHeight = DensityUtil.getScreenHeight() - DensityUtil.dp2px(extraHeight + 90);

		float screenWidth = DensityUtil.getScreenWidth();

		float sourceWidth = sourceBitmap.getWidth();
		float sourceHeight = sourceBitmap.getHeight();

		float scale;
		// The image's aspect ratio is compared with the available area to see which side limits.
		// For example, a 1080x2340 screen at density 3 with no banner leaves 2070 px of height. A
		// 2000x1000 source has ratio 2 > 0.52, so scale = 2000 / 1080 ≈ 1.85 and the container
		// becomes 1080x540.
		if (sourceWidth / sourceHeight > screenWidth / (float)screenHeight) {
			scale = sourceWidth / (float)screenWidth;
		} else {
			scale = sourceHeight / (float)screenHeight;
		}

		this.scale = scale;

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
		//适应
		params.width = (int)(sourceWidth / scale);
		params.height = (int)(sourceHeight / scale);

		// Needed so the changed width and height take effect.
		imageContainer.requestLayout();
	}

	@Override
	protected void onRootReady(ViewGroup viewGroup) {
		super.onRootReady(viewGroup);
	}

	/**
	 * Set only by bgColorListener; onItemClick does not update it. applyPatternGroup selects by
	 * its resId, or by 0 when no colour has been picked.
	 */
	private PatternInfo bgPattern;

	//选中背景样式
	@Override
	public void onItemClick(PatternInfo info) {
		//选中图案 ，颜色回退
		bgColorScrollView.clearSelection();

		patternGroupView.setPositionSelected(patternGroupView.getClickIndex());

		if  (stickerView != null) {
			stickerView.setTextBGColor(info);
		}
	}

	//选中编辑的组
	@Override
	public void onGroupSelected(PatternGroupInfo info, int[] location) {
		// Kept so hideBgPanel can collapse toward the same spot the back button later uses.
		bgLocation = location;
		applyPatternGroup(info);
	}

	private void applyPatternGroup(PatternGroupInfo existInfo) {
		// A null group is ignored, leaving the page and reveal untouched.
		if (null == existInfo) {
			return;
		}

		bgPageView.setData(existInfo.getBgInfos());
		int selectedId = bgPattern == null ? 0 : bgPattern.resId;

		bgPageView.setSelectedId(selectedId);

		// The reveal starts after the page has its new data.
		revealBgContainer(bgLocation);
	}

	/**
	 * Also fires for programmatic setProgress calls, because fromUser is not checked, so syncing
	 * the bar reapplies the value to the sticker.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (editMode == 2) {
				//setShadowOffset， 不同的ProgressBar
				int offset = (int)(progress / 100.0 * 20 - 10);

				stickerView.setTextStickerShadowOffset(offset);
				shadowProgress = progress;

				shadowSeekBar.setTextProgressString(String.valueOf(progress - 50));

			} else if (editMode == 1) {
				// Integer division, so progress 23 gives width 4.
				int density = progress / 5;
				stickerView.setTextStickerStrokeWidth(density);
				strokeWidth = progress;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	private TextSeekBar strokeSeekBar;
	private TextSeekBar shadowSeekBar;

	/**
	 * Dispatches on the view id. The background back button is matched through getId because it is
	 * looked up from a field rather than compared with a constant.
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

				// Adds another text with default style; earlier texts keep their own style.
				resetTextState();

			} else if (v.getId() == R.id.btn_text_input) {
				openTextInput();

			} else if (v.getId() == R.id.lsq_fontColorButton) {
				switchColorMode(0);

			} else if (v.getId() == R.id.lsq_strokeColorButton) {
				switchColorMode(1);

			} else if (v.getId() == R.id.lsq_shadowColorButton) {
				switchColorMode(2);
			} else if (v.getId() == R.id.btn_text_bg_color) {
				showBgPanel();
			} else if (v.getId() == R.id.btn_text_close) {
				toggleFunctionPanel();
			} else if (v.getId() == bgBackButton.getId()) {

				hideBgPanel(bgLocation);
			}
		}
	};

	/**
	 * Replaces bgPattern with a colour-only PatternInfo. It clears the group (-1) and page
	 * selections so the pattern controls show nothing selected.
	 */
	private ColorScrollView.OnColorSelectedListener bgColorListener = new ColorScrollView.OnColorSelectedListener() {
		@Override
		public void onColorSelected(int color, int colorIndex) {
			bgPattern = new PatternInfo();
			bgPattern.bgColor = color;
			stickerView.setTextBGColor(bgPattern);

			patternGroupView.setPositionSelected(-1);
			bgPageView.clearSelection();
		}
	};

	private ColorScrollView.OnColorSelectedListener textColorListener = new ColorScrollView.OnColorSelectedListener() {
		@Override
		public void onColorSelected(int color, int colorIndex) {

			// Logging is wrapped so a failure there still lets the colour be applied.
			try {

				//分类记录Events
				Analytics.logEvent("Text_Sticker_Color", String.format("Color_%d", editMode), String.valueOf(colorIndex) );
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (editMode == 0) {
				fontColor = color;
				stickerView.setTextStickerColor(color);

			} else if (editMode == 1) {
				strokeColor = color;
				// Stroke width is re-sent with the colour, so the stroke shows at the current
				// width (progress 20 gives 4) even if none was applied yet.
				stickerView.setTextStickerStrokeWidth(strokeWidth / 5);
				stickerView.setTextStickerStrokeColor(color);

			} else if (editMode == 2){
				shadowColor = color;
				// Same mapping as the seek bar: the default progress of 60 gives offset 2.
				int offset = (int) (shadowProgress / 100.0 * 20.0 - 10);
				stickerView.setTextStickerShadowOffset(offset);
				stickerView.setTextShadowColor(color);
			}

			// Syncs the colour list and seek bars with the values just stored.
			refreshControls();
		}
	};

	/**
	 * Pushes the stored state for the current mode back into the controls and the sticker. It runs
	 * after a colour pick and after a sticker is selected. In mode 0 only the colour selection is
	 * updated.
	 */
	private void refreshControls() {
		if (editMode == 0) {
			colorScrollView.setColorSelected(fontColor);

		} else if (editMode == 1) {
			strokeSeekBar.setProgress(strokeWidth);
			colorScrollView.setColorSelected(strokeColor);
			stickerView.setTextStickerStrokeWidth(strokeWidth / 5);

		} else if (editMode == 2) {
			shadowSeekBar.setProgress(shadowProgress);
			shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress - 50));
			colorScrollView.setColorSelected(shadowColor);
			int offset = (int) (shadowProgress / 100.0 * 20.0 - 10);
			stickerView.setTextStickerShadowOffset(offset);
		}
	}

	//显示编辑文字的面板
	private void openTextInput() {

		// Marks the selected text for editing before the input is shown.
		stickerView.editSelectedText();
		stickerView.showTextInput();
	}

	private void onCancel() {
		close();
	}

	private void showColorPanel() {
		// Already on this tab, so there is nothing to switch.
		if (colorTab.isSelected()) {
			return;
		}

		colorTab.setSelected(true);
		fontTab.setSelected(false);
		bgColorTab.setSelected(false);

		colorContainer.setVisibility(View.VISIBLE);
		fontContainer.setVisibility(View.INVISIBLE);
		bgColorView.setVisibility(View.INVISIBLE);

		// A rotation of 180 marks the function panel as raised by toggleFunctionPanel, so
		// switching tabs lowers it and resets the arrow.
		if (closeButton.getRotation() == 180.0f) {
			closeButton.setRotation(0);
			hideFunctionView();
		}
	}

	/**
	 * 完成对图片的编辑
	 */
	private void onComplete() {
		// Rendering runs off the main thread. onImageResult posts the callback back to the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdjustResult result = new AdjustResult();
				result.bitmap = renderResultBitmap();
				// A failed render returns silently: handleResult is not called and no callback
				// fires.
				if (result.bitmap == null) {
					return;
				}

				handleResult(result);
			}
		}).start();

	}

	/**
	 * Draws at the source's own pixel size: the source first, then the stickers scaled by `scale`
	 * on top. Returns null if creating the bitmap or drawing onto it fails.
	 */
	private Bitmap renderResultBitmap() {
		DebugLog2.logMessage("makeResultImage scale: " + scale +
				" srcImage.w:" + sourceBitmap.getWidth() + " StickerView:" + stickerView.getWidth());

		Bitmap dst = null;
		try {
			dst = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);

			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(4);

			//先用原有的Bitmap绘制
			canvas.drawBitmap(sourceBitmap, 0, 0, paint);

			// Anti-aliasing and bitmap filtering are added only after the source is drawn, so they
			// affect the sticker drawing.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

			//画贴纸
			stickerView.drawStickers(canvas, scale, paint);

		} catch (Exception e) {
			// Recycles the partly drawn bitmap so the method returns null instead of a
			// half-rendered image.
			FirebaseCrashlytics.getInstance().recordException(e);
			if (dst != null) {
				dst.recycle();
				dst = null;
			}
		} catch (OutOfMemoryError e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			if (dst != null) {
				dst.recycle();
				dst = null;
			}
		}

		return dst;
	}

	/**
	 * Sets the mode, the button and seek bar visibility, and the colour selection. Only modes 1
	 * and 2 also reapply their stroke or shadow to the sticker.
	 */
	private void switchColorMode(int mode) {
		editMode = mode;

		fontColorButton.setSelected(mode == 0);
		shadowColorButton.setSelected(mode == 2);
		strokeColorButton.setSelected(mode == 1);

		shadowSeekBar.setVisibility(mode == 2 ? View.VISIBLE : View.INVISIBLE);
		strokeSeekBar.setVisibility(mode == 1 ? View.VISIBLE : View.INVISIBLE);
		fontContainer.setVisibility(View.INVISIBLE);

		// The first switch to stroke or shadow applies black instead of the unset 0.
		if (strokeColor == 0) {
			strokeColor = Color.BLACK;
		}

		if (shadowColor == 0) {
			shadowColor = Color.BLACK;
		}

		int colorSelected = mode == 0 ? fontColor : (mode == 1) ? strokeColor : shadowColor;

		colorScrollView.setColorSelected(colorSelected);

		if (mode == 1) {
			stickerView.setTextStickerStrokeColor(strokeColor);
			stickerView.setTextStickerStrokeWidth(strokeWidth / 5);
			strokeSeekBar.setProgress(strokeWidth);
		} else if (mode == 2) {
			stickerView.setTextShadowColor(shadowColor);
			shadowSeekBar.setProgress(shadowProgress);
			shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress - 50));
			int offset = (int)(shadowProgress / 100.0 * 20.0 - 10);
			stickerView.setTextStickerShadowOffset(offset);
		}
	}

	private void showFontPanel() {
		if (fontTab.isSelected()) {
			return;
		}

		colorTab.setSelected(false);
		fontTab.setSelected(true);
		bgColorTab.setSelected(false);

		colorContainer.setVisibility(View.INVISIBLE);
		fontContainer.setVisibility(View.VISIBLE);
		bgColorView.setVisibility(View.INVISIBLE);

		if (closeButton.getRotation() == 180.0f) {
			closeButton.setRotation(0);
			hideFunctionView();
		}
	}

	private void showBgPanel() {
		if (bgColorTab.isSelected()) {
			return;
		}

		colorTab.setSelected(false);
		fontTab.setSelected(false);
		bgColorTab.setSelected(true);

		colorContainer.setVisibility(View.INVISIBLE);
		fontContainer.setVisibility(View.INVISIBLE);
		bgColorView.setVisibility(View.VISIBLE);

		if (closeButton.getRotation() == 180.0f) {
			closeButton.setRotation(0);
			hideFunctionView();
		}
	}

	/**
	 * The close button's rotation is the panel's only state: 0 means lowered, 180 means raised.
	 */
	private void toggleFunctionPanel() {
		if (closeButton.getRotation() == 0.0f) {
			closeButton.setRotation(180.0f);
			slideFunctionUp();

		} else {
			closeButton.setRotation(0.0f);
			hideFunctionView();
		}
	}

	private void hideFunctionView() {

		// Refreshes the group strip before the panel moves away.
		patternGroupView.refresh();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) functionView.getLayoutParams();

		// Moves the bottom margin by -180 dp, the reverse of slideFunctionUp's 180 dp.
		ViewAnimUtils.translateBottomMargin(functionView, params, -DensityUtil.dp2px(180));
	}

	/**
	 * Shrinks the background container in a circle toward the tapped group and hides it when the
	 * animation ends. Below API 21 it is hidden at once.
	 */
	private void hideBgPanel(int[] location) {

		int revealX = 0;
		int revealY = 0;

		if (location != null) {
			revealX = location[0];
			revealY = location[1];
		}

		// The 25 dp shift is applied to both axes, matching revealBgContainer.
		revealX += DensityUtil.dp2px(25);
		revealY += DensityUtil.dp2px(25);


		// The radius is the container's diagonal; for 1080x600 it is about 1236.
		int radius = (int) Math.hypot(bgContainer.getMeasuredWidth(), bgContainer.getHeight());

		if (Build.VERSION.SDK_INT >= 21) {
			Animator anim = ViewAnimationUtils.createCircularReveal(bgContainer, revealX, revealY, radius, 0f);

			anim.setDuration(200);
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					bgContainer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});

			anim.start();
		} else {
			bgContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void slideFunctionUp() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) functionView.getLayoutParams();

		ViewAnimUtils.translateBottomMargin(functionView, params, DensityUtil.dp2px(180));
	}

	@Override
	public void onFontSelected(TextFontInfo fontInfo) {
		// A null font or a missing sticker view is ignored, and a logging failure is swallowed.
		if (null != fontInfo && stickerView != null) {
			stickerView.setTextFontInfo(fontInfo);

			try {
				//分类记录Events
				Analytics.logEvent("Text_Sticker_Font", "FontName", String.valueOf(fontInfo.displayName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTextStickerStartMove(TextStickerView sticker) {

	}

	@Override
	public void onTextStickerSelected(TextStickerView sticker) {
		DebugLog2.logMessage("didSelectTextSticker");
		if (sticker != null) {
			TextItem item = sticker.getStickerLayoutInfo();
			if (item != null) {
				// Inverts the progress mappings: offset 2 becomes (2 + 10) * 5 = 60, and width 4
				// becomes 20. A progress of 23, applied as width 4, reads back as 20 when the
				// sticker reports the width it was given.
				shadowProgress = (int)((item.shadowOffset + 10.0f) * 5);
				strokeWidth = (int) (item.strokeWidth * 5);
				shadowColor = item.shadowColor;
				strokeColor = item.strokeColor;
				fontColor = item.textColor;
				//刷新状态
				refreshControls();
			}
		}
	}

	@Override
	public void onTextChanged(String text) {

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout id is set before delegating to the base class's onCreateView.
		setLayoutId(getLayoutId());

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	//圆形展开
	private void revealBgContainer(int[] location) {

		DebugLog2.logMessage("measureWidth = " + bgPageView.getMeasuredWidth());

		try {
			// Visibility is set before the animation. If location is null, the exception is caught
			// and the container stays visible without animating; below API 21 it simply appears.
			bgContainer.setVisibility(View.VISIBLE);

			int revealX = location[0] + DensityUtil.dp2px(25);
			int revealY = location[1] + DensityUtil.dp2px(25);

			int radius = (int) Math.hypot(bgContainer.getMeasuredWidth(), bgContainer.getHeight());

			if (Build.VERSION.SDK_INT >= 21) {
				Animator anim = ViewAnimationUtils.createCircularReveal(bgContainer, revealX, revealY, 0.0f, radius);

				anim.setDuration(200);
				anim.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared between revealBgContainer and hideBgPanel; it starts at {0, 0} until a group is
	 * tapped.
	 */
	private int[] bgLocation = {0, 0};


	@Override
	public void onTextStickerCountChanged(int ccount) {

	}

	@Override
	public void onInitResult(boolean suc, String msg) {

	}

	@Override
	public void onQueryResult(boolean suc, ArrayList<String> skuIds, String msg) {

	}

	@Override
	public void onSkuDetailsResult(boolean suc, List<SkuDetails> details, String msg) {

	}

	@Override
	public void onConsumeResult(boolean suc, String skuId, String msg) {

	}

	/**
	 * Only a successful remove_ad purchase, matched case-insensitively, takes effect. It hides the
	 * banner, stores the VIP type, and refreshes both lists; every other billing callback here is
	 * a no-op.
	 */
	@Override
	public void onPurchaseResult(boolean suc, String skuId, String msg) {
		if  (suc && "remove_ad".equalsIgnoreCase(skuId)) {
			RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));

			PreferenceHelper.setVipType(getContext(), 1);

			bannerAdView.setVisibility(View.GONE);

			patternGroupView.refresh();
			fontScrollView.refresh();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in initViews.
		BillingHelper.getInstance().removeListener(this);
	}

	@Override
	protected void onImageResult(AdjustResult result) {
		// postTask delivers the callback through the base class's task poster, since onComplete
		// renders on a worker thread.
		postTask(new Runnable() {
			@Override
			public void run() {
				if (stickerCallback != null) {
					stickerCallback.onFilterSelected(TextStickerFragment.this, result);
				}
			}
		});
	}

	@Override
	protected void onTempResult(AdjustResult result) {
		// Unlike onImageResult, this calls the callback directly on whichever thread the base
		// class invokes it from.
		if (stickerCallback != null) {
			stickerCallback.onFilterSelected(TextStickerFragment.this, result);
		}
	}
}
