/*
 * A text-sticker view for one poster decorate: it inflates a layout holding an image view and a
 * text view, and keeps the TDecorateLayoutInfo it was built from, which getDecorateInfo returns.
 */
package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritia.collage.ui.custom.text.TextStickerComposeView;
import com.velritia.collage.ui.poster.model.TDecorateLayoutInfo;
import com.velritia.collagemaker.R;

public class PosterDecorateView extends TextStickerComposeView {
	
	private ImageView imageView;
	private TextView textView;
	private TDecorateLayoutInfo layoutInfo;

	public PosterDecorateView(Context context, TDecorateLayoutInfo info) {
		super(context);
		this.inflateViews(context);
		this.layoutInfo = info;
		this.setup();
	}

	/**
	 * Inflates the same layout but stores no layout info, so getDecorateInfo returns null for
	 * views created this way.
	 */
	public PosterDecorateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflateViews(context);
	}
	
	private void inflateViews(Context context) {
		View rootView = View.inflate(context, R.layout.decorate_view, this);
		this.imageView = rootView.findViewById(R.id.contentImageView);
		this.textView = rootView.findViewById(R.id.contentTextView);
	}
	
	private void setup() {
		
	}
	
	public TDecorateLayoutInfo getDecorateInfo() {
		return this.layoutInfo;
	}

}
