// Stand-in for com.zhihu.matisse.internal.entity.SelectionSpec of Matisse (com.zhihu.android:matisse),
// which the registry does not serve: the one picker configuration that SelectionCreator fills and the
// picker screens, grid and album list read.
package com.zhihu.matisse.internal.entity;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.Set;

public final class SelectionSpec {

    public Set<MimeType> mimeTypeSet;
    public boolean showSingleMediaType;
    public int themeId;
    public int orientation;
    public boolean countable;
    public int maxSelectable;
    public boolean capture;
    public int spanCount;
    public float thumbnailScale;
    public ImageEngine imageEngine;
    public boolean showPreview;
    public boolean hasInited;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static SelectionSpec getCleanInstance() {
        SelectionSpec selectionSpec = getInstance();
        selectionSpec.reset();
        return selectionSpec;
    }

    private void reset() {
        mimeTypeSet = null;
        showSingleMediaType = false;
        // Reset to 0 here, whereas Matisse resets to its own theme style, which this stub does not
        // ship.
        themeId = 0;
        orientation = 0;
        countable = false;
        maxSelectable = 1;
        capture = false;
        spanCount = 3;
        thumbnailScale = 0.5f;
        imageEngine = new GlideEngine();
        showPreview = true;
        hasInited = true;
    }

    private static final class InstanceHolder {
        private static final SelectionSpec INSTANCE = new SelectionSpec();
    }
}
