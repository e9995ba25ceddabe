package com.velritia.collage.ui.common;

import android.support.v7.app.AppCompatDialogFragment;

/**
 * Empty shared base so app dialogs have one AppCompat dialog type.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {
}
