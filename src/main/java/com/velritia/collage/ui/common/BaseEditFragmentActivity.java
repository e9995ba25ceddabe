package com.velritia.collage.ui.common;

import com.velritia.collage.util.edit.EditAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Host of BaseEditFragment screens. It keeps the edit operations that its fragments have added but
 * not yet applied; the count of those tells a fragment whether back applies them or leaves edit
 * mode.
 */
public abstract class BaseEditFragmentActivity extends BaseActivity {

    private final List<EditAction> pendingOperations = new ArrayList<>();

    public void addOperation(EditAction op) {
        if (op != null) {
            pendingOperations.add(op);
        }
    }

    /**
     * Number of operations added since the last apply or reset; 0 means nothing is pending.
     */
    public int getEditIndex() {
        return pendingOperations.size();
    }

    /**
     * The pending operations become part of the picture: they are no longer pending.
     */
    public void applyEdit() {
        pendingOperations.clear();
    }

    /**
     * Drops the pending operations without applying them.
     */
    public void resetEdit() {
        pendingOperations.clear();
    }

    /**
     * Leaves edit mode: pending operations are dropped and the edit fragment on top of the back
     * stack, if any, is closed.
     */
    public void finishEdit() {
        pendingOperations.clear();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }
}
