/*
 * Connects an ImageDripFragment to the views of its layout. The constructor finds each required
 * view by id and assigns it to the fragment's fields. It also wires the drip and background
 * buttons so their clicks call the fragment's onBtnClick with the clicked view. unbind reverses
 * this by nulling the fields and removing both click listeners; it runs once, and a second call
 * throws.
 */
package com.velritia.collage.ui.neo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velritia.collagemaker.R;

public class ImageDripFragment_ViewBinding implements Unbinder {
  private ImageDripFragment target;

  private View dripButton;

  private View bgButton;

  @UiThread
  public ImageDripFragment_ViewBinding(final ImageDripFragment target, View source) {
    this.target = target;

    // Each lookup is required, so a layout lacking one of these ids fails here instead of leaving
    // a null field.
    target.dripContainer = Utils.findRequiredViewAsType(source, R.id.drip_container, "field 'dripContainer'", LinearLayout.class);
    target.colorScrollView = Utils.findRequiredViewAsType(source, R.id.color_scroll_view, "field 'colorScrollView'", RecyclerView.class);
    target.dripRecycleView = Utils.findRequiredViewAsType(source, R.id.drip_recycle_view, "field 'dripRecycleView'", RecyclerView.class);
    target.bgContainer = Utils.findRequiredViewAsType(source, R.id.bg_container, "field 'bgContainer'", LinearLayout.class);
    target.bgTabLayout = Utils.findRequiredViewAsType(source, R.id.bg_tab_layout, "field 'bgTabLayout'", LinearLayout.class);
    target.bgRecycleView = Utils.findRequiredViewAsType(source, R.id.bg_recycle_view, "field 'bgRecycleView'", RecyclerView.class);
    target.tvDrip = Utils.findRequiredViewAsType(source, R.id.tv_drip, "field 'tvDrip'", TextView.class);
    target.dripIndicator = Utils.findRequiredView(source, R.id.drip_indicator, "field 'dripIndicator'");
    target.tvBg = Utils.findRequiredViewAsType(source, R.id.tv_bg, "field 'tvBg'", TextView.class);
    target.bgIndicator = Utils.findRequiredView(source, R.id.bg_indicator, "field 'bgIndicator'");
    View view;
    // The button is kept so that unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.btn_drip, "method 'onBtnClick'");
    dripButton = view;
    // The debouncing listener collapses rapid repeated taps into one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_bg, "method 'onBtnClick'");
    bgButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageDripFragment boundTarget = target;
    // target is cleared first, so a second unbind finds null and throws.
    if (boundTarget == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    boundTarget.dripContainer = null;
    boundTarget.colorScrollView = null;
    boundTarget.dripRecycleView = null;
    boundTarget.bgContainer = null;
    boundTarget.bgTabLayout = null;
    boundTarget.bgRecycleView = null;
    boundTarget.tvDrip = null;
    boundTarget.dripIndicator = null;
    boundTarget.tvBg = null;
    boundTarget.bgIndicator = null;

    // The listeners reference the fragment, so removing them releases it from the buttons.
    dripButton.setOnClickListener(null);
    dripButton = null;
    bgButton.setOnClickListener(null);
    bgButton = null;
  }
}
