/*
 * Holds a group id to preselect, with -1 meaning none, for subclasses to apply.
 */
package com.velritia.collage.ui.main.filter;

import com.velritia.collage.ui.common.BaseFragment;

public class SelectableBaseFragment extends BaseFragment {
    protected int selectedId = -1;

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public void reset() {

    }
}
