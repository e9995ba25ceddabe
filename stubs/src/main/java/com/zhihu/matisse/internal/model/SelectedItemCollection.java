// Stand-in for com.zhihu.matisse.internal.model.SelectedItemCollection of Matisse
// (com.zhihu.android:matisse), which the registry does not serve: the photos picked so far, in the order
// they were picked; the grid numbers its cells from it.
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class SelectedItemCollection {

    public static final int CHECK_NUM_UNCHECKED = Integer.MIN_VALUE;

    private Set<Item> mItems;

    public SelectedItemCollection(Context context) {
    }

    /**
     * Starts an empty selection. Matisse restores a saved selection from the bundle; the items here are
     * not parcelable, and the screens never save one, so there is nothing to restore.
     */
    public void onCreate(Bundle bundle) {
        mItems = new LinkedHashSet<>();
    }

    public boolean add(Item item) {
        return mItems.add(item);
    }

    /**
     * The 1-based place of item in the selection, or CHECK_NUM_UNCHECKED when it is not picked.
     */
    public int checkedNumOf(Item item) {
        if (mItems == null) {
            return CHECK_NUM_UNCHECKED;
        }
        int index = new ArrayList<>(mItems).indexOf(item);
        return index == -1 ? CHECK_NUM_UNCHECKED : index + 1;
    }
}
