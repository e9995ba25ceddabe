package com.velritia.collage.util.ui;

/**
 * How a fragment shown by FragmentNavigator comes in and goes out.
 */
public enum TransitionType {
    fade(android.R.anim.fade_in, android.R.anim.fade_out);

    public final int enterAnim;
    public final int exitAnim;

    TransitionType(int enterAnim, int exitAnim) {
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
    }
}
