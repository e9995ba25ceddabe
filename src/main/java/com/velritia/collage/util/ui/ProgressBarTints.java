/*
 * Applies fixed colors to framework widgets: a tint for an indeterminate progress bar and a ripple
 * background for a view. Both do nothing below Lollipop, where the tint-list and RippleDrawable
 * APIs are unavailable.
 */
package com.velritia.collage.util.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarTints {
	public static void tintProgressBar(ProgressBar progressBar) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color = Color.parseColor("#4C84FF");
	        // ColorStateList returns the color of the first state set that matches, and an empty
	        // set matches every state, so an enabled bar gets the first color and any other bar
	        // falls through to the first empty entry.
	        int[][] states = new int[][] {
	        new int[] { android.R.attr.state_enabled }, // enabled
	        new int[] {},
	        new int[] {},
	        new int[] {},
	        new int[] {},
	        new int[] {}
	    };

	    // only the enabled state is tinted, the others stay transparent
	    int[] colors = new int[] {
	        color,
	        0,
	        0,
	        0,
	        0,
	        0
	    };

	    // SRC_ATOP paints the tint only over the indeterminate drawable's existing pixels, keeping
	    // its shape.
	    progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
	    progressBar.setIndeterminateTintList(new ColorStateList(states, colors));
		}
	}
    /* 按下按钮有涟漪效果等 */
    public static void setRippleBackground(View view) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        int[][] states = new int[][] {
	            new int[] { android.R.attr.state_pressed}, 
	            new int[] { android.R.attr.state_focused}, 
	            new int[] { android.R.attr.state_activated}, 
	            new int[] {}
	        };

	        int c1 = Color.parseColor("#00000000");
	        int c2 = Color.parseColor("#808080");

	        // Pressed, focused and activated views get c2; any other state matches the final empty
	        // set and gets the fully transparent c1.
	        int[] colors = new int[] {
	                c2, c2, c2, c1 
	        };

	        ColorStateList rippleColor = new ColorStateList(states, colors);

	        // 创建一个椭圆形的 ShapeDrawable
	        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
	        shapeDrawable.getPaint().setColor(Color.parseColor("#000000")); // 设置形状的颜色
	        shapeDrawable.getPaint().setStyle(Paint.Style.FILL); // 设置形状的样式为填充

	        // 创建一个RippleDrawable
	        RippleDrawable rippleDrawable = new RippleDrawable(rippleColor, null, null);

	        // With no content and no mask the ripple is unbounded, so it is not clipped to the
	        // view's own bounds.
	        view.setBackground(rippleDrawable);
	    }
    }
}
