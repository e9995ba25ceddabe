/*
 * Hooks that ViewUtils.prepareView and releaseViewTree call on implementing views.
 */
package com.velritia.collage.util.ui;

public interface ViewLifecycle {
	public void init();
	public void release();
	
	public void pause();
	public void resume();
}
