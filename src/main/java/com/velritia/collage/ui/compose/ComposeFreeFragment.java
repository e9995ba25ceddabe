/*
 * Shows a free-form collage, where a ComposeFreeView places bitmaps over an ImageView background,
 * and renders both into one output bitmap. newInstance stores the images and design size.
 * onCreateView then picks the first free layout for the image count, sizes the view, and loads the
 * background from BackgroundSettings as either a plain color or a named pattern. The image methods
 * call freeView directly and so need onCreateView to have run first. setDesignSize,
 * setFreeCollageDelegate and getSelectIndex work without the view. renderToBitmap scales the
 * design-sized drawing up to the default output width.
 */
package com.velritia.collage.ui.compose;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velritia.collage.artstyle.FreeLayoutManager;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.util.BackgroundSettings;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.model.TPhotoFreeFrameLayoutInfo;
import com.velritia.collage.view.ComposeFreeView;
import com.velritia.collagemaker.R;

import java.util.List;

public class ComposeFreeFragment extends Fragment {

	private static final String TAG = "ComposeFreeFragment";

	private List<Bitmap> bitmaps;
	/**
	 * Design-space size in pixels; the free view is given this size, and renderToBitmap scales
	 * from its width and keeps its aspect ratio.
	 */
	private int designWidth = 960;
	private int designHeight = 960;

	private ComposeFreeView.FreeCollageDelegate delegate;
	private ComposeFreeView freeView;
	private PatternInfo pattern;
	private ImageView backgroundView;

	/**
	 * Values are kept in fields before any view exists; initViews reads them later.
	 */
	public static ComposeFreeFragment newInstance(List<Bitmap> bitmaps,
			int baseWidth, int baseHeight) {

		ComposeFreeFragment freeComposeFragment = new ComposeFreeFragment();
		freeComposeFragment.bitmaps = bitmaps;
		freeComposeFragment.designWidth = baseWidth;
		freeComposeFragment.designHeight = baseHeight;
		return freeComposeFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_compose_free, container,
				false);

		initViews(view);

		return view;
	}

	private void initViews(View view) {
		// With null bitmaps, the view gets no layout info.
		TPhotoFreeFrameLayoutInfo freeFrameLayoutInfo = null;
		if (bitmaps != null)
			freeFrameLayoutInfo = (TPhotoFreeFrameLayoutInfo) FreeLayoutManager.getInstance().getLayoutsByCount(
					bitmaps.size()).get(0);

		freeView = view.findViewById(R.id.view_free_compose);
		freeView.setSize(designWidth, designHeight);

		freeView.setBitmaps(bitmaps);
		freeView.setComposeInfo(freeFrameLayoutInfo);
		// Passes on any delegate that was set before the view existed.
		freeView.setFreeCollageDelegate(delegate);

		backgroundView = view.findViewById(R.id.iv_background);
		loadBackground();
	}

	private void loadBackground() {
		try {
			int backgroundColor = BackgroundSettings.getBackgroundColor();
			// Opaque ARGB colors have the top alpha bit set, so they are negative ints. A
			// non-negative value is taken to mean a named pattern instead. Any exception is
			// printed and ignored.
			if (backgroundColor < 0) {
				backgroundView.setBackgroundColor(backgroundColor);
			} else {
				String pattenName = BackgroundSettings.getBackgroundName();
				PatternInfo patternInfo = BackgroundGridsManager.getInstance().findBgInfoByName(
						pattenName);
				if (patternInfo != null) {
					setPattern(patternInfo);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置自由拼接模式下的交互事件委托类
	public void setFreeCollageDelegate(ComposeFreeView.FreeCollageDelegate delegate) {
		this.delegate = delegate;

		if (freeView != null) {
			freeView.setFreeCollageDelegate(delegate);
		}
	}

	public void clear() {
		if (freeView != null)
			freeView.clearSelection();

	}

	public void undo() {
		if (freeView != null)
			freeView.flipSelectedVertical();
	}

	public void redo() {
		if (freeView != null)
			freeView.flipSelectedHorizontal();
	}

	/**
	 * 设置设计区域尺寸
	 * 
	 * @param baseWidth
	 * @param baseHeight
	 */
	public void setDesignSize(int baseWidth, int baseHeight) {
		this.designWidth = baseWidth;
		this.designHeight = baseHeight;
		if (freeView != null)
			freeView.setSize(baseWidth, baseHeight);
	}

	public void resetSelection() {
		if (freeView != null)
			freeView.clearSelection();
	}

	/**
	 * -1 means the view has not been created yet.
	 */
	public int getSelectIndex() {
		if (freeView != null) {
			return freeView.getSelectIndex();
		} else {
			return -1;
		}
	}

	/**
	 * 设置源图片列表
	 * 
	 * @param bitmaps
	 */
	public void setBitmaps(List<Bitmap> bitmaps) {
		// Needs onCreateView to have run, since freeView is used unguarded; the same holds for the
		// three methods below.
		this.bitmaps = bitmaps;

		freeView.replaceBitmaps(bitmaps);
	}

	/**
	 * 替换指定位置的图片
	 * 
	 * @param bitmap
	 * @param index
	 */
	public void replaceBitmap(Bitmap bitmap, int index) {
		freeView.replaceBitmapAndFit(index, bitmap);
	}

	public void replaceBitmapInFreeView(Bitmap bitmap, int index) {
		freeView.replaceBitmap(index, bitmap);
	}

	/**
	 * 向视图中添加图片
	 * 
	 * @param bitmap
	 */
	public void addBitmap(Bitmap bitmap) {
		freeView.addBitmap(bitmap);
	}

	/**
	 * 设置背景图片
	 * 
	 * @param pattern
	 */
	public void setPattern(PatternInfo pattern) {
		// Each branch first clears the image, so a previous picture does not stay over the new
		// background. With no image, a plain color is shown; a tiled image repeats as the
		// background drawable; any other image sits on a black background. Any exception,
		// including one from a null pattern, is printed and ignored.
		this.pattern = pattern;

		try {
			Bitmap bgImage = this.pattern.getImageBitmap();

			if (bgImage == null) {
				backgroundView.setImageBitmap(null);
				backgroundView.setBackgroundColor(this.pattern.getBgColor());

			} else if (this.pattern.isTiledImage) {
				backgroundView.setImageBitmap(null);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bgImage);
				bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				backgroundView.setBackground(bitmapDrawable);
			} else {
				backgroundView.setImageBitmap(null);
				backgroundView.setBackgroundColor(Color.BLACK);

				backgroundView.setImageBitmap(bgImage);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 渲染最终合成图片
	 * 
	 * @return
	 */
	public Bitmap renderToBitmap() {
		// The height keeps the design aspect ratio: with a 1200-wide output and a 960 by 1280
		// design, 1200 / 0.75 = 1600.
		int resultWidth = ImageSizeUtils.getDefaultImageSize();
		int resultHeight = (int) (resultWidth / (designWidth * 1.0f / designHeight));

		Bitmap resultBitmap = Bitmap.createBitmap(resultWidth, resultHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// Scaling lets both views draw in design coordinates; in that example the scale is 1200 /
		// 960 = 1.25.
		float ratio = resultWidth * 1.0f / designWidth;
		canvas.scale(ratio, ratio);

		// The background is drawn first, so the collage is painted over it.
		backgroundView.draw(canvas);

		if (freeView != null)
			freeView.draw(canvas);

		canvas.scale(1.0f, 1.0f);

		return resultBitmap;
	}
}
