/*
 * Hosts an editing screen inflated from a layout id that subclasses set, and forwards edit
 * commands to the host activity when it is a BaseEditFragmentActivity. setLayoutId must run before
 * onCreateView. setupViews runs right after inflation, and onRootReady fires once, just before the
 * first draw. Without such a host every forwarding method does nothing and getEditIndex reports 0.
 */
package com.velritia.collage.ui.common;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.edit.EditAction;
import com.velritia.collage.util.edit.ViewHelper;

public class BaseEditFragment extends BaseFragment implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Zero means no layout was set, and onCreateView then logs and returns no view.
     */
    private int layoutId = 0;

    protected void setLayoutId(int id) {
        layoutId = id;
    }

    public int getLayoutId() {
        return layoutId;
    }

    private ViewGroup rootView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (layoutId == 0) {
            DebugLog2.logMessage("root layout cannot be null");
            return null;
        }
        rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
        // Registered here so that onPreDraw can hand the laid-out root to onRootReady before the
        // first frame.
        rootView.getViewTreeObserver().addOnPreDrawListener(this);
        setupViews(rootView);
        return rootView;
    }

    protected void setupViews(ViewGroup rootView) {
    }

    protected void onRootReady(ViewGroup rootView) {

    }

    private BaseEditFragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseEditFragmentActivity) {
            activity = (BaseEditFragmentActivity) context;
        }
    }

    /**
     * Returns null while no root has been inflated yet.
     */
    public <T extends View> T findView(int id) {
        if (rootView == null) {
            return null;
        }
        View v = rootView.findViewById(id);
        return ViewHelper.checkView(v);
    }

    /**
     * Without a host activity the index is 0, so back calls finishEdit, which then does nothing
     * either.
     */
    public void handleBack() {
        if (getEditIndex() == 0) {
            exitEditMode();//退出
        } else {
            applyEdit();//应用编辑
        }
    }

    public void exitEditMode() {
        finishEdit();
    }

    public void applyEdit() {
        if (activity != null) {
            activity.applyEdit();
        }
    }

    public int getEditIndex() {
        return activity == null ? 0 : activity.getEditIndex();
    }

    public void resetEdit() {
        if (activity != null) {
            activity.resetEdit();
        }
    }

    public void finishEdit() {
        if (activity != null) {
            activity.finishEdit();
        }
    }

    public void addOperation(final EditAction op) {
        if (activity != null) {
            activity.addOperation(op);
        }
    }

    /**
     * The runnable is silently dropped once the fragment is detached, because getActivity() is
     * then null.
     */
    public void postToUi(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    // 首次绘制前回调一次，随后移除监听
    @Override
    public boolean onPreDraw() {
        if (rootView != null) {
            onRootReady(rootView);
        }
        rootView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning false cancels this drawing pass, so the frame is drawn again and shows
        // whatever onRootReady changed.
        return false;
    }
}
