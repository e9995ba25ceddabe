/*
 * Holds a width and height, either given directly or copied from a view's layout params.
 */
package com.velritia.collage.ui.common;

import android.view.View;
import android.view.ViewGroup;

public class ViewSize {

    public int width;

    public int height;

    public ViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ViewSize fromView(View view) {
        return new ViewSize(view);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The fields start at 0 here, so both are always taken from the layout params. These may hold
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than pixels, and a null view or null params
     * leaves the size at 0 by 0.
     */
    public ViewSize(View view) {
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                if (width < 1) {
                    width = lp.width;
                }
                if (height < 1) {
                    height = lp.height;
                }
            }
        }
    }
}
