/*
 * Derives swatch widths from the screen width that DensityUtil.getScreenWidthDp reports.
 */
package com.velritia.collage.view.compose;

import android.content.Context;

import com.velritia.collage.util.DensityUtil;

public class ComposeSizes {

    /** 单个图片项的宽度 */
    public static int getItemWidth(Context context){
        int screenWidth = DensityUtil.getScreenWidthDp(context);
        // For example, a 360-wide screen gives (360 - 84) / 6 = 46, minus 1, so 45.
        int itemWidth = (int)((screenWidth - 84) / 6f) - 1;

        return itemWidth;
    }

    /** 两个图片项的宽度加上间距 */
    public static int getTotalWidth(Context context){
        // This is two item widths plus 20 of fixed spacing, so the 45 example gives 110.
        int totalWidth = 2 * getItemWidth(context) + 8 + 8 + 4;
        return totalWidth;
    }
}
