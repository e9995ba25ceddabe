/*
 * Hosts an ImageCollageView that lays the chosen bitmaps into a fixed collage frame, and relays
 * its selection and swap events to an optional listener. The setters for bitmaps, pattern and
 * frame background store their value, and pass it to the view only once the view exists.
 * onCreateView then applies the stored values, falling back to the activity's cropped bitmaps, its
 * compose type and collage size, and a default pattern. layoutCollage sizes the view from the
 * frame's aspect ratio, and setFrameBackground uses that result. Swaps reorder the shared bitmap
 * list in place before the view is reloaded.
 */
package com.velritia.collage.ui.compose;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.view.ImageCollageView;
import com.velritia.collage.view.compose.CollageFactory;
import com.velritia.collage.view.compose.ComposeInfoHelper;
import com.velritia.collage.view.compose.framebg.FrameBackground;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

import java.util.List;

public class CollageModuleFragment extends Fragment implements
		ImageCollageView.CollageImageListener {

	/**
	 * Shared list of collage images, held by reference. onItemsExchanged and replaceBitmap change
	 * it in place and onDestroy clears it, so whoever handed it in sees those changes.
	 */
	private List<Bitmap> bitmaps; // 拼图图片
	PatternInfo pattern;

	private ImageCollageView.CollageImageListener callback;

	ImageCollageView imageCollageView;

	boolean isTransform;

	/**
	 * Reference size; of the two, only baseWidth is read by layoutCollage, where it caps the view
	 * height.
	 */
	int baseWidth;
	int baseHeight;
	/**
	 * Last size computed by layoutCollage, handed to the view together with each frame background.
	 */
	int viewWidth;
	int viewHeight;
	FrameBackground frameBackground;

	int pendingIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View filterView = inflater.inflate(R.layout.fragment_collage_module,
				container, false);
		imageCollageView = filterView
				.findViewById(R.id.imageCollageView);
		imageCollageView.setItemOnClickListener(this);

		// With no bitmaps supplied beforehand, the activity's cropped bitmaps are used, so the
		// host must be a ComposePhotoesActivity.
		if (this.bitmaps == null || this.bitmaps.size() == 0)
			this.bitmaps = getComposeActivity().croppedBitmaps;

		setBitmaps(this.bitmaps);

		// An empty list skips frame layout entirely, so the view keeps the size from the layout
		// file.
		if (this.bitmaps.size() != 0) {
			if(frameBackground != null)
			{
				layoutCollage(frameBackground.getAspectRatio(), true);
				setFrameBackground(frameBackground);
			}
			else 
			{
				// No frame was set before the view existed, so build the default frame for the
				// activity's compose type and image count. The base size is taken from the
				// activity, overwriting any values from setBaseSize.
				frameBackground = CollageFactory.createFrameBackground(getComposeActivity().currentComposeType,
						this.bitmaps.size());
				baseHeight = getComposeActivity().collageHeight;
				baseWidth = getComposeActivity().collageWidth;
				layoutCollage(frameBackground.getAspectRatio(), true);
				setFrameBackground(frameBackground);
			}
		}

		if (pattern == null)
			pattern = ComposeInfoHelper.getDefaultPattern();
		setPattern(pattern);

		return filterView;
	}

	/**
	 * Parameter order is height first, then width.
	 */
	public void setBaseSize(int height, int width) {
		baseWidth = width;
		baseHeight = height;
	}

	public Bitmap getOutputImage() {
		return imageCollageView.getOutputImage();
	}

	public void setCollageListener(ImageCollageView.CollageImageListener callback) {
		this.callback = callback;
	}

	public void setBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;

		if (imageCollageView != null) {
			imageCollageView.setImages(this.bitmaps, false);
		}
	}

	/**
	 * An index at or past the end of the list leaves the list unchanged but is still passed to the
	 * view.
	 */
	public void replaceBitmap(Bitmap bitmap, int selectIndex) {
		if (selectIndex < this.bitmaps.size())
			this.bitmaps.set(selectIndex, bitmap);

		if (imageCollageView != null)
			imageCollageView.replaceBitmap(selectIndex, bitmap);
	}

	public void replaceBitmapInView(Bitmap bitmap, int selectIndex) {
		if (selectIndex < this.bitmaps.size())
			this.bitmaps.set(selectIndex, bitmap);

		if (imageCollageView != null)
			imageCollageView.replaceBitmap(selectIndex, bitmap);
	}

	public void updateBitmaps(List<Bitmap> bitmaps) {
		if (bitmaps != null) {
			this.bitmaps = bitmaps;
		}

		if (imageCollageView != null) {
			imageCollageView.setImages(bitmaps, true);
		}
	}

	public int getSelectIndex() {

		return imageCollageView.getSelectIndex();
	}

	public Bitmap getSelectBitmap() {
		return imageCollageView.getSelectBitmap();
	}

	public void resetSelection() {
		if (imageCollageView != null)
			imageCollageView.clearSelection();
	}

	/**
	 * Stored even when there is no view yet, so onCreateView can apply it later.
	 */
	public void setPattern(PatternInfo pattern)
	{
		if (imageCollageView != null)
		{
			imageCollageView.setCollageBackgroud(pattern);
		}
		this.pattern = pattern;
	}
	
	public float getRadius()
	{
		return imageCollageView.getRadius();
	}

	public void setRadius(int r)
	{
		if (imageCollageView != null)
			imageCollageView.setCornerRadius(r);
	}
	
	public float getEdge()
	{
		return imageCollageView.getEdge();
	}
	public void setEdge(int e)
	{
		if (imageCollageView != null)
			imageCollageView.setEdgeWidth(e);
	}
	
	/**
	 * Null is ignored. The view is resized to the frame's aspect ratio before the frame is handed
	 * over, because the view's setFrameBackground takes the freshly computed viewHeight and
	 * viewWidth.
	 */
	public void setFrameBackground(FrameBackground fb)
	{
		if(fb == null)
			return ;
		if (imageCollageView != null)
		{
			layoutCollage(fb.getAspectRatio(), true);
			imageCollageView.setFrameBackground(fb, this.viewHeight, this.viewWidth);	
		}	
		frameBackground = fb;
	}
	
	/**
	 * Only changes the stored frame object; nothing here passes it to the view again.
	 */
	public void setFrameScale(int s)
	{
		if(frameBackground != null)
			frameBackground.setScale(s);
	}

	public void undo() {

		if (imageCollageView != null)
			imageCollageView.resetCollage();
	}

	public void redo() {
		if (imageCollageView != null)
			imageCollageView.resetTransform();
	}

	// ///////////////////////////设置画框 参数
	public void setPadding(float p) {
		if (imageCollageView != null)
			imageCollageView.setEdgeWidth((int) p);
	}

	public void setSpacing(float s) {
		if (imageCollageView != null)
			imageCollageView.setEdgeWidth((int) s);
	}

	public void resetCollage() {
		if (imageCollageView != null)
			imageCollageView.resetCollage();
	}

	/**
	 * The cast fails if the host activity is of any other type.
	 */
	protected ComposePhotoesActivity getComposeActivity() {
		return (ComposePhotoesActivity) getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing also empties the list for any other holder of the same reference.
		bitmaps.clear();
		bitmaps = null;

		imageCollageView.release(true);
	}

	public void setTransform(boolean isTransform) {
		this.isTransform = isTransform;

		if (imageCollageView != null) {
			imageCollageView.setIsTransForm(this.isTransform);
		}
	}

	/**
	 * wh is height over width. The view takes the full screen width unless that would make it too
	 * tall. For example, with a 1080 screen, baseWidth 1000 and wh 1.5, 1.5 > 0.93, so the height
	 * becomes 1000 and the width 1000 / 1.5 = 666. With wh 0.5 the view is 1080 by 540.
	 */
	private void layoutCollage(float wh, boolean update) {
		int screenWidth = DensityUtil.getScreenWidth(getActivity());

		int viewWidth = screenWidth;
		int viewHeight = (int) (viewWidth * wh);

		if (wh > baseWidth * 1.0f / screenWidth) {
			viewHeight = baseWidth;
			viewWidth = (int) (baseWidth / wh);
		}

		DebugLog2.logMessage("current type wh:" + wh + " w:" + viewWidth + " h:"
				+ viewHeight);

		// With update false, only the stored size fields change.
		if (update && imageCollageView != null) {
			ViewGroup.LayoutParams params = imageCollageView.getLayoutParams();
			params.height = viewHeight;
			params.width = viewWidth;
			imageCollageView.requestLayout();
		}

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	@Override
	public void onItemSelected(boolean isSelected, int index) {

		if (callback != null)
			callback.onItemSelected(isSelected, index);
	}

	/**
	 * Each view's tag must be an Integer holding its index into bitmaps.
	 */
	@Override
	public void onItemsExchanged(View v1, View v2) {
		// 交换两张图片的位置
		int index1 = (Integer) v1.getTag();
		int index2 = (Integer) v2.getTag();

		Log.e("exchange collage", "start " + index1 + ", target "
				+ index2);

		if (this.bitmaps != null) {

			Bitmap bitmap1 = this.bitmaps.get(index1);
			Bitmap bitmap2 = this.bitmaps.get(index2);

			// The higher index is removed first so the lower index still points at the right slot.
			// The lower slot is refilled first so the higher index is valid again. For example,
			// [A,B,C,D] with index1 3 and index2 1 becomes [A,C], then [A,D,C], then [A,D,C,B].
			if (index2 < index1) {
				this.bitmaps.remove(index1);
				this.bitmaps.remove(index2);

				this.bitmaps.add(index2, bitmap1);
				this.bitmaps.add(index1, bitmap2);

			} else {
				this.bitmaps.remove(index2);
				this.bitmaps.remove(index1);

				this.bitmaps.add(index1, bitmap2);
				this.bitmaps.add(index2, bitmap1);
			}

			// The whole list is reloaded so the view matches the new order, and then the listener
			// is told.
			if (imageCollageView != null) {
				imageCollageView.setImages(this.bitmaps, false);
			}
			if (callback != null) {
				callback.onItemsExchanged(v1, v2);
			}
		}
	}
	
	public void doNothing(){
	}

}
