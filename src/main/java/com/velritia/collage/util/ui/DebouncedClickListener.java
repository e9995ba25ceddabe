/*
 * Click listener that calls onDebouncedClick only when ViewUtils.isClickWithin reports no accepted
 * click within the interval, 300 ms unless given.
 */
package com.velritia.collage.util.ui;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long debounceInterval = 300; // 节流间隔时间，单位：毫秒

    public DebouncedClickListener() {
    }

    public DebouncedClickListener(long debounceInterval) {
        this.debounceInterval = debounceInterval;
    }

    @Override
    public void onClick(View v) {
        // The click timestamp is static, shared with every other instance and with
        // ViewUtils.isDoubleClick.
        if (!ViewUtils.isClickWithin(debounceInterval)) {
            onDebouncedClick(v);
        }
    }

    /**
     * 节流后的点击事件回调方法。
     */
    public abstract void onDebouncedClick(View v);
}
