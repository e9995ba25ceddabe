package com.velritia.collage.ui.common;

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
}
