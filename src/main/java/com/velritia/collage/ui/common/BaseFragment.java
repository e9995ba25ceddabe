package com.velritia.collage.ui.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * Subclasses return true to opt in; BaseImageFragment does.
     */
    protected boolean isSaveEnabled() {
        return false;
    }

    /**
     * getActivity() is null once detached, so call this only while attached.
     */
    protected final void finishActivity() {
        getActivity().finish();
    }

    /**
     * Back reaches a fragment shown by FragmentNavigator first; true lets it close the fragment.
     */
    protected boolean onBackPressed() {
        return true;
    }

    /**
     * Removes this fragment from the screen it was shown on; a screen of its own closes with it.
     */
    public void close() {
        if (isAdded()) {
            if (getActivity() instanceof FragmentHostActivity) {
                getActivity().finish();
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Runs the task on the main thread after the current one.
     */
    protected void postTask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * The fragment could not restore its state: it closes.
     */
    protected void handleError() {
        close();
    }

    private int layoutId = 0;

    private ViewGroup rootView;

    /**
     * The layout this fragment inflates; set it before the view is created.
     */
    protected void setLayoutId(int id) {
        layoutId = id;
    }

    /**
     * Without a layout id no view is made here. Otherwise setupViews runs on the inflated root, and
     * onRootReady once before its first draw.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (layoutId == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        final ViewGroup root = (ViewGroup) inflater.inflate(layoutId, container, false);
        rootView = root;
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                onRootReady(root);
                return true;
            }
        });
        setupViews(root);
        return root;
    }

    protected void setupViews(ViewGroup rootView) {
    }

    /**
     * Runs once, after the first layout of the root and before it is drawn.
     */
    protected void onRootReady(ViewGroup rootView) {
    }

    /**
     * Null before the view is created or when no layout id was set.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }
}
