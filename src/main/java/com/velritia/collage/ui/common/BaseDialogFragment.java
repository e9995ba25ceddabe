/*
 * Abstract base for dialog fragments, adding nothing to AppCompatDialogFragment.
 */
package com.velritia.collage.ui.common;

import androidx.appcompat.app.AppCompatDialogFragment;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {
}
