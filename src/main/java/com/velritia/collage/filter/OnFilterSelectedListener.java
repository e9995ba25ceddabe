/*
 * Callback that receives the chosen filter and its position.
 */
package com.velritia.collage.filter;

public interface OnFilterSelectedListener {
	void onFilterSelected(FilterInfo filterInfo, int position);
}
