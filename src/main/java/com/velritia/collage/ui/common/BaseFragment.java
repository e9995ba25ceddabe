package com.velritia.collage.ui.common;

import android.os.Handler;
import android.os.Looper;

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
     * Removes this fragment from the screen it was shown on.
     */
    public void close() {
        if (isAdded()) {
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
}
