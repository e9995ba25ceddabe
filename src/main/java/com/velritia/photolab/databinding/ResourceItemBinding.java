package com.velritia.photolab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velritia.photolab.R;
import com.velritia.photolab.widget.GradientStrokeView;

/**
 * Binding for R.layout.resource_item. The three view fields are fixed once at construction.
 */
public abstract class ResourceItemBinding extends ViewDataBinding {

    /**
     * Argument order is image, root, overlay. ResourceItemBindingImpl passes its bindings slots in
     * this order, so the two must change together.
     */
    protected ResourceItemBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView ivCartoon, RelativeLayout rootView, GradientStrokeView viewSelect) {
        super(_bindingComponent, _root, _localFieldCount);

        this.cartoonImage = ivCartoon;
        this.rootLayout = rootView;
        this.selectOverlay = viewSelect;
    }

    @NonNull
    public final ImageView cartoonImage;

    /* 内容根布局 */
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final GradientStrokeView selectOverlay;

    @NonNull
    public static ResourceItemBinding inflate(@NonNull LayoutInflater inflater) {
        return ResourceItemBinding.inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ResourceItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent and attachToRoot false, the inflated root is returned unattached and gets
        // no layout params from a parent.
        return (ResourceItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.resource_item,
                null, false, component);
    }

    @NonNull
    public static ResourceItemBinding inflateWithRoot(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ResourceItemBinding inflateWithComponent(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // When attachToRoot is true, the inflated view is also added to root.
        return (ResourceItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.resource_item,
                root, attachToRoot, component);
    }

    public static ResourceItemBinding bind(@NonNull View view) {
        return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ResourceItemBinding bindWithComponent(@NonNull View view, @Nullable Object component) {
        // The view must come from R.layout.resource_item, because the result is cast to this type.
        return (ResourceItemBinding) ViewDataBinding.bind(component, view, R.layout.resource_item);
    }
}
