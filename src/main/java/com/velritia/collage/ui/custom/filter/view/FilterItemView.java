/*
 * A list cell for a filter: an image, a title, a selection overlay, a "more" button and download
 * and rate markers. Each child is looked up by id the first time its getter is called and cached
 * afterwards. initViews calls every getter once during construction. When the cell is inflated
 * from XML, its children are not yet added at that point, so these lookups return null and are
 * retried on later calls.
 */
package com.velritia.collage.ui.custom.filter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritia.collagemaker.R;

public class FilterItemView extends RelativeLayout {

	public FilterItemView(Context context) {
		super(context);
		initViews();
	}

	public FilterItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public FilterItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	private void initViews() {
		getWrapView();
		getImageView();
		getTitleView();
		getSelectedView();
        getBtnMore();
        getIvDownload();
        getIvRate();
	}

	/**
	 * The show and hide methods use INVISIBLE rather than GONE, so the rest of the layout keeps
	 * its position.
	 */
	public void hideBtnMore()
    {
        getBtnMore().setVisibility(View.INVISIBLE);
    }

    public void hideSelected()
    {
        getSelectedView().setVisibility(View.INVISIBLE);
    }

    public void showSelected()
    {
        getSelectedView().setVisibility(View.VISIBLE);
    }


	public void showBtnMore()
    {
        getBtnMore().setVisibility(View.VISIBLE);
    }


	private RelativeLayout btnMore;

	/**
	 * Caches the view only once the lookup finds it. A null result is looked up again on the next
	 * call, so callers can rely on these getters once the cell's children exist.
	 */
	public RelativeLayout getBtnMore() {
	    if (btnMore == null) {
            btnMore = findViewById(R.id.btn_filter_more);
        }
        return btnMore;
    }

    private ImageView imageView;

    public ImageView getImageView() {
        if (imageView == null) {
            imageView = findViewById(R.id.lsq_item_image);
        }
        return imageView;
    }

    private ImageView ivDownload;

    public ImageView getIvDownload() {
		if (ivDownload == null) {
			ivDownload = findViewById(R.id.gr_download);
		}
		return ivDownload;
	}

	private ImageView ivRate;

	public ImageView getIvRate() {
		if (ivRate == null) {
			ivRate = findViewById(R.id.gr_rate);
		}
		return ivRate;
	}


    private RelativeLayout selectedView;

    public RelativeLayout getSelectedView() {
        if (selectedView == null) {
            selectedView = findViewById(R.id.lsq_item_selected);
        }
        return selectedView;
    }

	private TextView titleView;
	public TextView getTitleView() {
		if (titleView == null) {
			titleView = findViewById(R.id.lsq_item_title);
		}
		return titleView;
	}

	private RelativeLayout wrapView;

	public RelativeLayout getWrapView() {
	    if (wrapView == null) {
            wrapView = findViewById(R.id.lsq_item_wrap);
        }
	    return wrapView;
    }


}
