/*
 * Holds typed references to the eighteen views of the activity_cartoon layout and offers static
 * factories that inflate that layout or wrap an existing view of it. Every factory ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with R.layout.activity_cartoon. That
 * call hands the root to the data binder mapper, which returns an ActivityCartoonBindingImpl, so
 * the cast to this abstract type depends on the mapper resolving the layout to that subclass. The
 * fields are final and set once in the constructor, so they stay fixed for the binding's life.
 */
package com.velritia.collagemaker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collagemaker.R;

public abstract class ActivityCartoonBinding extends ViewDataBinding {
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final CardView btnRewardAd;

  @NonNull
  public final CardView btnSave;

  @NonNull
  public final CardView btnUnlock;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final ImageView ivMain;

  @NonNull
  public final FrameLayout loadingContainer;

  @NonNull
  public final FrameLayout lyLock;

  @NonNull
  public final RelativeLayout lyTop;

  @NonNull
  public final RecyclerView recycleView;

  @NonNull
  public final FrameLayout resContainers;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvRewardAd;

  @NonNull
  public final TextView tvSave;

  @NonNull
  public final TextView tvUnlock;

  @NonNull
  public final ProgressBar viewLoading;

  /**
   * _localFieldCount is the number of observable fields the base class tracks. The view arguments
   * arrive in the same order as the fields are declared and are stored one to one.
   */
  protected ActivityCartoonBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView btnBack, CardView btnRewardAd, CardView btnSave, CardView btnUnlock,
      CardView cardView, ImageView ivLock, ImageView ivMain, FrameLayout loadingContainer,
      FrameLayout lyLock, RelativeLayout lyTop, RecyclerView recycleView, FrameLayout resContainers,
      TextView tvDesc, TextView tvLoading, TextView tvRewardAd, TextView tvSave, TextView tvUnlock,
      ProgressBar viewLoading) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.btnRewardAd = btnRewardAd;
    this.btnSave = btnSave;
    this.btnUnlock = btnUnlock;
    this.cardView = cardView;
    this.ivLock = ivLock;
    this.ivMain = ivMain;
    this.loadingContainer = loadingContainer;
    this.lyLock = lyLock;
    this.lyTop = lyTop;
    this.recycleView = recycleView;
    this.resContainers = resContainers;
    this.tvDesc = tvDesc;
    this.tvLoading = tvLoading;
    this.tvRewardAd = tvRewardAd;
    this.tvSave = tvSave;
    this.tvUnlock = tvUnlock;
    this.viewLoading = viewLoading;
  }

  @NonNull
  public static ActivityCartoonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCartoonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToParent false, the inflated root comes back detached.
    return (ActivityCartoonBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_cartoon, null, false, component);
  }

  @NonNull
  public static ActivityCartoonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Delegates with the default component; parent lets the root's layout params be resolved even
    // when attachToParent is false.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCartoonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return (ActivityCartoonBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_cartoon, parent, attachToParent, component);
  }

  /**
   * Wraps a view already inflated from activity_cartoon. The view's tag must be
   * "layout/activity_cartoon_0", or the mapper throws IllegalArgumentException; a missing tag
   * makes it throw RuntimeException.
   */
  public static ActivityCartoonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCartoonBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityCartoonBinding)ViewDataBinding.bind(component, view, R.layout.activity_cartoon);
  }
}
