package com.velritia.collage.view.listener;

/**
 * Callback of the crop ratio picker: the name of the tapped item and the value it carries (the
 * ratio, width over height).
 */
public interface OnItemSelectedListener {
    void onItemSelected(String name, Object param);
}
