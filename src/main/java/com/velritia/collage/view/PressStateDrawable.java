/*
 * Wraps one drawable in a LayerDrawable and restyles it from its own state set: darkened through a
 * lighting filter while enabled and pressed, dimmed to alpha 100 while disabled, and fully opaque
 * with no filter when enabled but not pressed. Because isStateful returns true, the host view
 * pushes each state change into onStateChange.
 */
package com.velritia.collage.view;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class PressStateDrawable extends LayerDrawable {
    protected ColorFilter pressedFilter = new LightingColorFilter(0xffcccccc, 1);
    protected int disabledAlpha = 100;
    protected int enabledAlpha = 255;

    public PressStateDrawable(Drawable drawable) {
        super(new Drawable[]{drawable});
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        // Detaches the state so the filter and alpha set below don't spread to other drawables
        // sharing it.
        mutate();
        if (enabled && pressed) {
            setColorFilter(pressedFilter);
        } else if (!enabled) {
            setColorFilter(null);
            setAlpha(disabledAlpha);
        } else {
            setColorFilter(null);
            setAlpha(enabledAlpha);
        }
        invalidateSelf();
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
