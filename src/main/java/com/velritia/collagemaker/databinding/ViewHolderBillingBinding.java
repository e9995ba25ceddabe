/*
 * Gives typed access to the two views of the view_holder_billing layout, the RelativeLayout root
 * and the ImageView ivCartoon, and provides static factories that inflate or wrap that layout.
 * Each factory calls ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.view_holder_billing and casts the result. The mapper produces that result as a
 * ViewHolderBillingBindingImpl.
 */
package com.velritia.collagemaker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velritia.collagemaker.R;

public abstract class ViewHolderBillingBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivCartoon;

  @NonNull
  public final RelativeLayout rootView;

  /**
   * rootView is the layout's root view itself, passed in apart from _root so it is available as a
   * typed field.
   */
  protected ViewHolderBillingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivCartoon, RelativeLayout rootView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivCartoon = ivCartoon;
    this.rootView = rootView;
  }

  @NonNull
  public static ViewHolderBillingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewHolderBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ViewHolderBillingBinding) ViewDataBinding.inflateInternal(inflater, R.layout.view_holder_billing, null, false, component);
  }

  @NonNull
  public static ViewHolderBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewHolderBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return (ViewHolderBillingBinding) ViewDataBinding.inflateInternal(inflater, R.layout.view_holder_billing, parent, attachToParent, component);
  }

  /**
   * The view must carry the tag "layout/view_holder_billing_0"; any other tag makes the mapper
   * throw.
   */
  public static ViewHolderBillingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewHolderBillingBinding bind(@NonNull View view, @Nullable Object component) {
    return (ViewHolderBillingBinding)ViewDataBinding.bind(component, view, R.layout.view_holder_billing);
  }
}
