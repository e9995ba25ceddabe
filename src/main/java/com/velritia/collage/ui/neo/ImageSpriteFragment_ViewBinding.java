/*
 * Connects the fragment's tabLayout and recycleView fields to views in the inflated root, and
 * fails if either view is missing or has the wrong type. unbind nulls both fields and drops the
 * target, and a second unbind throws IllegalStateException.
 */
package com.velritia.collage.ui.neo;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velritia.collagemaker.R;

public class ImageSpriteFragment_ViewBinding implements Unbinder {
  private ImageSpriteFragment target;

  @UiThread
  public ImageSpriteFragment_ViewBinding(ImageSpriteFragment target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", LinearLayout.class);
    target.recycleView = Utils.findRequiredViewAsType(source, R.id.recycle_view, "field 'recycleView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageSpriteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are cleared, so any later call fails the null check
    // above.
    this.target = null;

    target.tabLayout = null;
    target.recycleView = null;
  }
}
