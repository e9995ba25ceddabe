/*
 * Builds an editable poster from a TPhotoComposeInfo by stacking, in order, a background image,
 * one PosterMaskView per photo mask, a decorate layer of text and image items, and a foreground
 * image. refreshContent reads the canvas size and compose info and rebuilds every layer, so set
 * both first; the setMask* methods fill only masks it has already created. maskViews and
 * maskBitmaps stay index-aligned, and for picture-in-picture templates the first bitmap is blurred
 * into the background. Dragging one mask onto another through the ImagesMovingView overlay swaps
 * their images, and taps on masks or decorates update the selection and are reported to the
 * delegate. getImageResult redraws the same layers into a bitmap at output size.
 */
package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velritia.collage.ui.poster.model.TDecorateInfo;
import com.velritia.collage.ui.poster.model.TDecorateLayoutInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.poster.model.TPhotoMaskInfo;
import com.velritia.collage.ui.smudge.StackBlur;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.view.ImagesMovingView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to three sources: decorate clicks from the decorate layer, drag events from mask views,
 * and single taps on masks.
 */
public class PosterComposeView extends FrameLayout implements TDecorateInfosLayerView.TextClickListener, ImagesMovingView.MovingListener, PosterMaskView.SingleTapListener {

	/**
	 * Receives selection and swap events; the indexes passed to onImagesSwapped are the mask
	 * positions stored as view tags in refreshContent.
	 */
	public interface PosterComposeDelegate {
        /**
         * Called when a mask is tapped, or with null when the selection is cleared.
         */
		public void notifyMaskSelected(PosterMaskView maskView);
		public void onImagesSwapped(int first, int second);
        public void onMaskImagesExchanged(PosterMaskView firstMask, PosterMaskView secondMask);
        public void onDecorateSelected(DecorateRender decorater);
	}
	
	private static final String logTag = "PosterComposeView";
	private ImageView backgroundView;
	private ImageView foregroundView;
	private FrameLayout maskContainer;
	private FrameLayout decorateContainer;
    private ImagesMovingView movingView = null;
    private TDecorateInfosLayerView decorateLayer;
    private TDecorateInfosLayerTextHelpView textHelpView;
    
    /**
     * Pixel width the template is drawn at. refreshContent divides it by the template width to get
     * the shared scale, and getImageResult divides the output width by it. It stays 640 until
     * setCanvasSize is called.
     */
    private int canvasWidth = 640;
	private int canvasHeight = 640;
	
	private PosterComposeDelegate delegate;
	private TPhotoComposeInfo composeInfo;
	
	/**
	 * maskViews.get(i) is tagged with i and shows maskBitmaps.get(i); layoutInfos is built in the
	 * same order as composeInfo.decorateInfoArray, and updateTextTargets pairs the two by index.
	 */
	private ArrayList<PosterMaskView> maskViews = new ArrayList<PosterMaskView>();
	private ArrayList<TDecorateLayoutInfo> layoutInfos = new ArrayList<TDecorateLayoutInfo>();
	private ArrayList<Bitmap> maskBitmaps = new ArrayList<Bitmap>();
	
	/**
	 * Cached blur of the first mask bitmap, reused by applyPipBackground unless a refresh is
	 * forced.
	 */
	private Bitmap blurredBackground;
	private int blurGeneration = 0;
	
	private float touchDownX;
	private float touchDownY;
	/**
	 * Top-left margins of the mask being dragged, added to move coordinates to place the floating
	 * image in container space.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Index into maskViews used by the flip and rotate actions; onTap sets it to -1 when the
	 * tapped view is not in the list.
	 */
	private int selectedIndex = -1;
	
	public PosterComposeView(Context context) {
        super(context);
        this.initViews(context);
    }
	public PosterComposeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public PosterComposeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(context);
    }
    
    /**
     * Collects a help target for each editable text decorate, scaled to view pixels and carrying
     * the decorate's rotation. An empty result passes null so that no targets are shown, and any
     * exception is printed and ignored.
     */
    private void updateTextTargets() {
    	try {
	    	if(this.layoutInfos != null && this.layoutInfos.size() > 0) {
	    		List<TDecorateInfosLayerTextHelpView.TargetInfo> rects = new ArrayList<TDecorateInfosLayerTextHelpView.TargetInfo>(this.layoutInfos.size());
	    		for (int i = 0; i < layoutInfos.size(); i++) {
					TDecorateLayoutInfo layoutInfo =  this.layoutInfos.get(i);
					TDecorateInfo decorateInfo = this.composeInfo.decorateInfoArray.get(i);
					if (layoutInfo.isText && layoutInfo.editable) {
						RectF scaledFrame = TPhotoComposeInfo.getScaledRectF(layoutInfo.contentRect);
						Rect r = new Rect();
						// round snaps each edge to the nearest pixel, so left 10.4 and right 20.6
						// become 10 and 21.
						scaledFrame.round(r);
						rects.add(this.textHelpView.createTarget(false, r, decorateInfo.rotation));
					}
				}
	    		
	    		if(this.textHelpView != null) {
	    			if(rects.size() > 0) {
	    				this.textHelpView.setTargetRects(rects);
	    			} else {
	    				this.textHelpView.setTargetRects(null);
	    			}
	    		}
	    	} else {
	    		if(this.textHelpView != null) {
					this.textHelpView.setTargetRects(null);
				}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Targets are refreshed before the view is shown; fadeOut then hides it again after the
     * animation.
     */
    private void showTextHelper() {
    	if(this.textHelpView != null) {
    		this.updateTextTargets();
			
			this.textHelpView.setVisibility(View.VISIBLE);
			this.fadeOut(this.textHelpView);
		}
    }
    
    public void clearSelection() {
    	if(null != this.maskViews) {
    		for (PosterMaskView maskView : this.maskViews) {
    			maskView.setSelected(false);
			}
    	}
    	// Resetting to 0 rather than -1 makes the flip and rotate actions target the first mask
    	// after a clear.
    	this.selectedIndex = 0;
    }
	
    /**
     * Runs on ACTION_UP. It finds the masks whose frames equal the drag's start and drop
     * rectangles, swaps their bitmaps, and reports their tag indexes. The overlay is hidden and
     * cleared on every call, whether or not a swap happened.
     */
    private void swapMaskImages() {
		if(this.movingView != null) {
			Rect sourceRect = this.movingView.getStartRect();
			Rect targetRect = this.movingView.getTargetRect();
			// A null rectangle, or a drop back onto the starting frame, leaves every image
			// unchanged.
			if(!rectsEqual(sourceRect, targetRect) && sourceRect != null && targetRect != null) {
				PosterMaskView sourceMaskView = this.findMaskByRect(sourceRect);
				PosterMaskView targetMaskView = this.findMaskByRect(targetRect);
				
				if (sourceMaskView != null && targetMaskView != null) {
	        		int sourceIndex = ((Integer)sourceMaskView.getTag()).intValue();
	        		int targetIndex = ((Integer)targetMaskView.getTag()).intValue();
	        		Bitmap sourceImg = sourceMaskView.getImage();
	        		sourceMaskView.setImage(targetMaskView.getImage());
	        		targetMaskView.setImage(sourceImg);
	        		
	        		if(this.delegate != null) {
	        			this.delegate.onImagesSwapped(sourceIndex, targetIndex);
	        		}
	        	}
			}
			
			this.movingView.setVisibility(View.INVISIBLE);
			this.movingView.setMovingImage(null, null);
        	this.movingView.dragging = false;
        }
	}
    
    /**
     * Applies only to picture-in-picture templates. update forces a new blur, for example after
     * the first photo changes; otherwise the cached blur is shown, and a blur is started only when
     * there is none.
     */
    private void applyPipBackground(boolean update) {
    	if(this.composeInfo.isPip) {
    		if(this.blurredBackground == null || update) {
    			generateBlurBackground();
    		} else {
    			this.backgroundView.setImageBitmap(this.blurredBackground);
    		}
		}
    }
    
    /**
     * Returns false when either argument is null, so two null rectangles do not count as equal.
     */
    private boolean rectsEqual(Rect r1, Rect r2) {
    	if(r1 != null && r2 != null) {
    		return r1.left == r2.left && r1.top == r2.top && r1.bottom == r2.bottom && r1.right == r2.right;
    	}
    	
    	return false;
    }
    
    /**
     * Matches a rectangle against each mask's layout margins and size, which is how
     * updateMovingTargets builds the drop targets; the first match wins.
     */
    private PosterMaskView findMaskByRect(Rect r) {
    	if(this.maskViews != null && this.maskViews.size() != 0) {
    		for (int i = 0; i < this.maskViews.size(); i++) {
    			PosterMaskView v = this.maskViews.get(i);
    			LayoutParams l = (LayoutParams)v.getLayoutParams();
    			int left = l.leftMargin;
    			int top = l.topMargin;
    			int width = l.width;
    			int height = l.height;
    			if(r.left == left && r.top == top && r.width() == width && r.height() == height) {
    				return v;
    			}
			}
    	}
    	return null;
    }
    
    /**
     * Returns null for a negative index or one past the end of the list.
     */
    private PosterMaskView getMaskAt(int index) {
    	if(index < 0) {
    		return null;
    	}
    	if(this.maskViews != null && this.maskViews.size() > index) {
    		return this.maskViews.get(index);
    	}
    	return null;
    }
    
    private int indexOfMask(PosterMaskView maskView) {
        if(maskView != null && this.maskViews != null) {
            return this.maskViews.indexOf(maskView);
        }
        
        return -1;
    }
    
    /**
     * Copies a template decorate into the layout form used by the decorate layer. A missing frame
     * is replaced on dinfo itself by a unit rectangle. contentRect is the same RectF object as
     * dinfo.frame, so later edits to one show in the other.
     */
    private TDecorateLayoutInfo toLayoutInfo(TDecorateInfo dinfo) {
    	if(null == dinfo) {
    		return null;
    	}
    	
    	TDecorateLayoutInfo layoutInfo = new TDecorateLayoutInfo();
    	Matrix transform = new Matrix();
    	float rotation = dinfo.rotation;
    	float centerX = 0;
    	float centerY = 0;
    	if(null == dinfo.frame) {
    		dinfo.frame = new RectF(0, 0, 1, 1);
    	}
    	// The pivot is the frame's centre in scaled pixels: a 200x100 frame at scale 0.5 rotated
    	// by 30 degrees turns about (50, 25). With zero rotation the pivot stays at (0, 0), and
    	// the matrix is left as the identity.
    	if (rotation != 0){
        	centerX = dinfo.frame.width()/2 * TPhotoComposeInfo.scale;
        	centerY = dinfo.frame.height()/2 * TPhotoComposeInfo.scale;
        }
    	transform.postRotate(rotation, centerX, centerY);
        layoutInfo.lastRotateTransform = transform;
        
        if(null != dinfo.imagePath && dinfo.imagePath.length() > 0) {
        	layoutInfo.image = dinfo.getBitmapByPath(dinfo.imagePath);
        }
        layoutInfo.contentRect = dinfo.frame;
        layoutInfo.bounds = new RectF(0, 0, dinfo.frame.width(), dinfo.frame.height());
        layoutInfo.borderColor = android.R.color.transparent;
        layoutInfo.borderWidth = 0;
        layoutInfo.roundRadius = 0;
        layoutInfo.backgroundAlpha = dinfo.backgroundAlpha;
        if(!TextUtils.isEmpty(dinfo.backgroundColor)) {
        	// parseColor throws on a string it cannot read, which ends the conversion.
        	layoutInfo.backgroundColor = Color.parseColor(dinfo.backgroundColor);
        }
        layoutInfo.backgroundImage = null;
        layoutInfo.isText = dinfo.isText();
        layoutInfo.type = dinfo.type;
        layoutInfo.isBold = dinfo.isBold;
        layoutInfo.fontSize = dinfo.fontSize;
        layoutInfo.fontMaxCount = dinfo.fontMaxCount;
        layoutInfo.text = dinfo.text;
        layoutInfo.fontFamily = dinfo.fontFamily;
        layoutInfo.textColor = dinfo.textColor;
        layoutInfo.isShadow = dinfo.isShadow;
        layoutInfo.textAlignment = dinfo.textAlignment;
        layoutInfo.isOutline = dinfo.isOutline;
        layoutInfo.isItalic = dinfo.isItalic;
        layoutInfo.lines = dinfo.lines;
        layoutInfo.letterSpace = dinfo.letterSpace;
        layoutInfo.movable = dinfo.movable;
        layoutInfo.editable = dinfo.editable;
        // The larger of the template limit and the current text length; for example, fontMaxCount
        // 8 with an 11-character text gives 11.
        layoutInfo.lastMaxInputCount = Math.max(layoutInfo.fontMaxCount, layoutInfo.text != null? layoutInfo.text.length() : 0);
        layoutInfo.textPreImgPath = dinfo.textPreImgPath;
        
    	return layoutInfo;
    }
    
    /**
     * The moving overlay and text help view are added after the inflated layout, so FrameLayout
     * draws them above the mask and decorate layers.
     */
    private void initViews(Context context) {
    	LayoutInflater.from(context).inflate(R.layout.view_poster_compose, this, true);
    	
    	this.backgroundView = findViewById(R.id.view_background);
    	this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	
    	this.foregroundView = findViewById(R.id.view_foreground);
    	
    	this.maskContainer = findViewById(R.id.mask_container);
    	
    	// A down event that reaches the container clears mask selection and reports null to the
    	// delegate. Returning false leaves the event unconsumed.
    	this.maskContainer.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked(); 
                if (action == MotionEvent.ACTION_DOWN) {
                	DebugLog2.logMessage("maskContainerView touchevent touchdown");
                    // clear all selection
                    clearSelection();
                    
                    // notify mask selected
                    if(delegate != null) {
                    	delegate.notifyMaskSelected(null);
                    }
                }
				return false;
			}
		});
    	
    	this.decorateContainer = findViewById(R.id.decorate_container);
    	
    	this.decorateLayer = new TDecorateInfosLayerView(this.getContext());
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	this.decorateContainer.addView(this.decorateLayer, params);
    	this.decorateLayer.setTextClickListener(this);
    	
    	this.movingView = new ImagesMovingView(this.getContext());
    	this.movingView.setVisibility(View.INVISIBLE);
    	FrameLayout.LayoutParams e = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	this.addView(this.movingView, e);
    	
    	this.textHelpView = new TDecorateInfosLayerTextHelpView(this.getContext());
    	this.textHelpView.setVisibility(View.INVISIBLE);
    	FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	this.addView(this.textHelpView, p);
    }
    
    private void setAllMaskViewScrollable(boolean scrollable) {
    	for (int i = 0; i < this.maskViews.size(); i++) {
			PosterMaskView maskView = this.maskViews.get(i);
			maskView.setMaskViewScrollable(scrollable);
		}
    }
    
    /**
     * Falls back to a white background when no blur is cached.
     */
    private void showBlurredBackground() {
    	if(this.blurredBackground != null) {
			this.backgroundView.setImageBitmap(this.blurredBackground);
		} else {
			this.backgroundView.setBackgroundColor(Color.WHITE);
		}
    }
    
    /**
     * Called on the UI thread. The first mask bitmap is blurred at radius 35 on a worker thread,
     * and the view update is posted back to the UI thread. Only the latest request is applied.
     * If there are no bitmaps, nothing happens.
     */
    private void generateBlurBackground() {
    	try {
    		if(this.maskBitmaps != null && this.maskBitmaps.size() > 0) {
    			final Bitmap source = this.maskBitmaps.get(0);
    			// Each request gets a new number: if a blur started as request 1 finishes after
    			// request 2 began, the posted check drops it.
    			final int generation = ++this.blurGeneration;
    			new Thread(() -> {
    				try {
    					final Bitmap blurred = StackBlur.stackBlur(source, 35);
    					// Posting to the view makes the field write and the image update happen on
    					// the UI thread.
    					this.backgroundView.post(() -> {
    						if(generation == this.blurGeneration) {
    							this.blurredBackground = blurred;
    							showBlurredBackground();
    						}
    					});
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}).start();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Rebuilds the drop targets from the masks' current layout params; margins (20, 40) with size
     * 300x200 give Rect(20, 40, 320, 240).
     */
    public void updateMovingTargets() {
    	if(this.maskViews != null && this.maskViews.size() > 0) {
    		int size = this.maskViews.size();
    		List<Rect> rects = new ArrayList<Rect>(size);
    		
    		for (int i = 0; i < size; i++) {
				Rect r = new Rect();
				PosterMaskView v = this.maskViews.get(i);
				LayoutParams p = (LayoutParams)v.getLayoutParams();
				int left = p.leftMargin;
				int top = p.topMargin;
				int width = p.width;
				int height = p.height;
				
				r.left = left;
				r.right = left + width;
				r.top = top;
				r.bottom = top + height;
				
				rects.add(r);
			}
    		
    		movingView.setTargetRects(rects);
    	}
	}
    
    /**
     * Takes effect at the next refreshContent or getImageResult.
     */
    public void setCanvasSize(int width, int height) {
		this.canvasWidth = width;
		this.canvasHeight = height;
	}
    
    /**
     * maskBitmaps must already hold an entry at position, which setMaskImages provides. An
     * out-of-range position is ignored, and unlike setMaskImage this never regenerates the
     * picture-in-picture blur.
     */
    public void setMaskBitmap(int position, Bitmap bmp) {
    	if(this.maskViews != null && this.maskViews.size() > position) {
    		this.maskBitmaps.set(position, bmp);
    		this.maskViews.get(position).setImageWithReset(bmp, false);
    	}
	}
    
    /**
     * Replacing position 0 regenerates the picture-in-picture blur, because the background is made
     * from the first bitmap.
     */
    public void setMaskImage(int position, Bitmap bmp) {
    	if(this.maskViews != null && this.maskViews.size() > position) {
    		this.maskBitmaps.set(position, bmp);
    		this.maskViews.get(position).setImage(bmp);
    	}
    	
    	if(position == 0) {
    		this.applyPipBackground(true);
    	}
	}
    
	/**
	 * Needs at least one bitmap per mask. Extra bitmaps are kept but not shown, and a shorter list
	 * changes nothing except that the cached blur is reapplied.
	 */
	public void setMaskImages(ArrayList<Bitmap> bitmaps) {
		if(bitmaps != null && this.maskViews != null && bitmaps.size() >= this.maskViews.size()) {
			this.maskBitmaps.clear();
			this.maskBitmaps.addAll(bitmaps);
			
			for (int i = 0; i < this.maskViews.size(); i++) {
				PosterMaskView maskView = this.maskViews.get(i);
				maskView.setImageWithReset(bitmaps.get(i), false);
			}
		}
		
		this.applyPipBackground(false);
	}
	
	/**
	 * Flips the selected mask vertically, or the first mask when nothing is selected.
	 */
	public void resetSelectedMask() {
		int selectedIndex = this.getSelectIndex();
		if(selectedIndex < 0) {
			selectedIndex = 0;
		}
		PosterMaskView v = this.getMaskAt(selectedIndex);
		if(v != null) {
			v.flipVertical();
		}
	}
	
	/**
	 * Rotates the selected mask by 90 degrees, or the first mask when the index is negative.
	 */
	public void clearSelectedMask() {
		int selectedIndex = this.getSelectIndex();
		if(selectedIndex < 0) {
			selectedIndex = 0;
		}
		PosterMaskView v = this.getMaskAt(selectedIndex);
		if(v != null) {
			v.rotate90();
		}
	}
	
	/**
	 * Flips the selected mask horizontally, or the first mask when the index is negative.
	 */
	public void updateSelectedMask() {
		int selectedIndex = this.getSelectIndex();
		if(selectedIndex < 0) {
			selectedIndex = 0;
		}
		PosterMaskView v = this.getMaskAt(selectedIndex);
		if(v != null) {
			v.flipHorizontal();
		}
	}
	
	/**
	 * Handles the drag-to-swap gesture: down shows the overlay with a copy of the touched mask's
	 * image, move repositions it, and up performs the swap.
	 */
	@Override
	public void onMovingTouch(MotionEvent event, View maskView) {
		int eventAction = event.getAction();
		switch (eventAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // With fewer than two masks the overlay stays invisible, so the later ACTION_UP
                // also returns early.
                if(this.maskViews.size() < 2) {
                    // only one mask, nothing to swap
                    return;
                }
                
                if(this.movingView != null) {
                	this.updateMovingTargets();
                	this.movingView.setVisibility(View.VISIBLE);
                }
                // get MaskImage Rect
                Rect r = new Rect();
                // Only a MaskImageView source gets a floating image; its parent is taken to be the
                // PosterMaskView whose frame is used.
                if(maskView instanceof MaskImageView) {
                    PosterMaskView pview = (PosterMaskView)(((MaskImageView)maskView).getParent());
                    
                    LayoutParams l = (LayoutParams)pview.getLayoutParams();
        			
        			int left = l.leftMargin;
        			int top = l.topMargin;
        			int width = l.width;
        			int height = l.height;
                    r.left = left;
                    r.right = left + width;
                    r.top = top;
                    r.bottom = top + height;
                    
                    // Event coordinates are relative to the touched view, so adding the mask's
                    // margin moves them into container space: margin (100, 50) with a touch at
                    // (30, 20) moves the image to (130, 70).
                    offsetX = left;
                    offsetY = top;
                    
                    Bitmap bitmap = pview.getImage();
                    if(this.movingView != null) {
                    	this.movingView.setMovingImage(r, bitmap);
                    }
                }
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            	if(this.movingView != null) {
                    float x = event.getX();
                    float y = event.getY();
                    int movingX = (int)(event.getX() + offsetX);
                    int movingY = (int)(event.getY() + offsetY);
                    this.movingView.moveImageTo(movingX, movingY);
                }
                break;
            case MotionEvent.ACTION_UP:
            	// An invisible overlay means no drag was started, so there is nothing to swap.
            	if(this.movingView.getVisibility() == View.INVISIBLE) {
            		return;
            	}
            	
                this.swapMaskImages();
                // Restores scrolling on every mask once the drop is handled.
                this.setAllMaskViewScrollable(true);
                
                break;
        }
	}
	
	@Override
	public void onMovingPositionChanged(int position, int position2) {
	}
	
	/**
	 * Selecting a decorate clears mask selection; the delegate is told even when decorater is
	 * null.
	 */
	@Override
	public void onDecorateClicked(DecorateRender decorater) {
		DebugLog2.logMessage("PosterComposeView onDecorateClicked");
		if(decorater != null) {
			this.clearSelection();
			decorater.setSelected(true);
		}
		if(delegate != null) {
			delegate.onDecorateSelected(decorater);
		}
	}
	/**
	 * Deselects the previously selected mask and records the index of the tapped one before
	 * notifying the delegate.
	 */
	@Override
	public void onTap(PosterMaskView imgView) {
		PosterMaskView v = this.getMaskAt(this.selectedIndex);
		if(v != null) {
			v.setSelected(false);
		}
		
		this.selectedIndex = this.indexOfMask(imgView);
		
		if(delegate != null) {
			delegate.notifyMaskSelected(imgView);
		}
	}
	
	/**
	 * Only layoutInfos and the decorate layer change; composeInfo.decorateInfoArray is left as it
	 * is.
	 */
	public void addTextDecorate() {
		TDecorateLayoutInfo layoutInfo = this.toLayoutInfo(TDecorateInfo.getDefaultTextRender());
		this.layoutInfos.add(layoutInfo);
		this.decorateLayer.addDecorate(layoutInfo);
	}
	
	/**
	 * Redraws the poster at the default output width and keeps the template's aspect ratio. For
	 * example, 1080 wide with a 600x800 template gives 1080x1440, and a 640-pixel canvas scales by
	 * 1.6875. Layers are drawn in on-screen order: background, masks, decorates, then foreground.
	 */
	public Bitmap getImageResult() {
		int outputWidth = ImageSizeUtils.getDefaultImageSize();
		int outputHeight = outputWidth;
		if(composeInfo != null) {
			outputHeight = (int)(outputWidth * composeInfo.height / composeInfo.width);
		}
		
		Bitmap resultBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		float scale = outputWidth * 1.0f / this.canvasWidth;
		canvas.scale(scale, scale);
		
		this.backgroundView.draw(canvas);
		
		for (int i = 0; i < this.maskViews.size(); i++) {
			PosterMaskView maskView = this.maskViews.get(i);
			maskView.drawToCanvas(canvas);
		}
		
		this.decorateLayer.drawOnCanvas(canvas);
		
		this.foregroundView.draw(canvas);
		
		return resultBitmap;
	}

	public int getSelectIndex() { 
		return this.selectedIndex;
	}

	public DecorateRender getSelectedDecorate() {
		return decorateLayer.getSelectedDecorate();
	}

	/**
	 * Clears both mask selection and decorate selection.
	 */
	public void resetSelection() {
		this.clearSelection();
		this.decorateLayer.clearSelection();
	}

	/**
	 * Waits 1000 ms, then fades alpha from 1 to 0 over 1000 ms. Because fillAfter is false the
	 * alpha snaps back at the end, so onAnimationEnd hides the view to keep it out of sight.
	 */
	public void fadeOut(final View v) {
		Animation Anim = new AlphaAnimation(1.0F, 0.0F);
		Anim.setStartOffset(1000);
		Anim.setDuration(1000);
  
		AnimationSet aniSet = new AnimationSet(true);
		aniSet.addAnimation(Anim);
		aniSet.setRepeatCount(0);
		aniSet.setFillEnabled(true);
		aniSet.setFillAfter(false);
		aniSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
  
			public void onAnimationRepeat(Animation animation) {
  
			}
  
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.INVISIBLE);
			}
		});
		v.startAnimation(aniSet);
	}

	/**
	 * Rebuilds every layer from composeInfo. Each stage has its own try block, so a failure in one
	 * still lets the others run.
	 */
	public void refreshContent() {

		if(this.composeInfo == null) {
			return;
		}
		
		// The scale is static and shared, so the getScaled calls below depend on it being set
		// first; a 640 canvas and a 1280-wide template give 0.5.
		TPhotoComposeInfo.scale = this.canvasWidth * 1.0f / this.composeInfo.width;
		
		try {
			if(this.composeInfo.isPip) {
				this.applyPipBackground(false);
			} else {
				// Order of preference: the background image, then the template colour, then white.
				if(!TextUtils.isEmpty(this.composeInfo.backgroundImagePath)) {
					Bitmap bitmap = this.composeInfo.getBackgroundBitmap();
					if(bitmap != null) {
						this.backgroundView.setImageBitmap(bitmap);
					} else {
						this.backgroundView.setImageBitmap(null);
						if(!TextUtils.isEmpty(this.composeInfo.backgroundColor)) {
							this.backgroundView.setBackgroundColor(Color.parseColor(this.composeInfo.backgroundColor));
						} else {
							this.backgroundView.setBackgroundColor(Color.WHITE);
						}
					}
				} else {
					if(!TextUtils.isEmpty(this.composeInfo.backgroundColor)) {
						this.backgroundView.setImageBitmap(null);
						this.backgroundView.setBackgroundColor(Color.parseColor(this.composeInfo.backgroundColor));
					} else {
						this.backgroundView.setBackgroundColor(Color.WHITE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Old masks are removed before new ones are created, and each is tagged with its
			// template index for the swap callbacks.
			this.maskContainer.removeAllViews();
			this.maskViews.clear();
			List<Rect> rects = new ArrayList<Rect>();
			List<Path> paths = new ArrayList<Path>();
			for (int i = 0; i < this.composeInfo.photoMaskInfoArray.size(); i++) {
				TPhotoMaskInfo info = this.composeInfo.photoMaskInfoArray.get(i);
				Rect frame = TPhotoComposeInfo.getScaledRect(info.backgroundFrame);
				rects.add(frame);
				
				// The outline of the mask frame, used by the overlay as a drop-target shape.
				Path drawPath = new Path();
				drawPath.moveTo(frame.left, frame.top);
				drawPath.lineTo(frame.right, frame.top);
				drawPath.lineTo(frame.right, frame.bottom);
				drawPath.lineTo(frame.left, frame.bottom);
				paths.add(drawPath);
				
				PosterMaskView maskView = new PosterMaskView(this.getContext(), info);
				LayoutParams layoutParams = new LayoutParams(frame.width(), frame.height());
				layoutParams.topMargin = frame.top;
				layoutParams.leftMargin = frame.left;
				maskView.setTag(i);
				maskView.setMovingViewDelegate(this);
				maskView.setSingleTapListener(this);
				this.maskContainer.addView(maskView, layoutParams);
				this.maskViews.add(maskView);
			}
			
			this.movingView.setTargetRects(rects);
			this.movingView.setTargetPaths(paths);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		try {
			this.layoutInfos.clear();
			for (int i = 0; i < this.composeInfo.decorateInfoArray.size(); i++) {
				TDecorateInfo dinfo = composeInfo.decorateInfoArray.get(i);
				TDecorateLayoutInfo layoutInfo = this.toLayoutInfo(dinfo);
				this.layoutInfos.add(layoutInfo);
				
	        }
			this.decorateLayer.setDecorates(this.layoutInfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(!TextUtils.isEmpty(this.composeInfo.foregroundImagePath)) {
				Bitmap fg = this.composeInfo.getForegroundBitmap();
				this.foregroundView.setImageBitmap(fg);
			} else {
				this.foregroundView.setImageBitmap(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs last so the help targets come from the rebuilt layoutInfos.
		this.showTextHelper();
	}

	/**
	 * Only stores the info; nothing is redrawn until refreshContent.
	 */
	public void setComposeInfo(TPhotoComposeInfo composeInfo) {
		this.composeInfo = composeInfo;

	}

	public void setPosterComposeViewDelegate(PosterComposeDelegate posterComposeDelegate) {
		this.delegate = posterComposeDelegate;
	}
	
	public boolean isDecorateSelected() {
		return this.decorateLayer.hasSelectedDecorate();
	}
	/**
	 * The text setters below act on the decorate currently selected in the decorate layer.
	 */
	public void setTextColor(int color) {
		this.decorateLayer.setCurSelectedDecorateTextColor(color);
	}
	public void setTextFont(Typeface tf) {
		this.decorateLayer.setCurSelectedDecorateTypeface(tf);
	}
	public void setTextString(String text) {
		this.decorateLayer.setCurSelectedDecorateText(text);
	}
}
