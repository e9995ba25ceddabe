/*
 * Animates views and, when each animation ends, writes the final state into the real layout or
 * visibility, so the view stays where the animation left it. Most helpers use
 * android.view.animation with fillAfter, which keeps the drawn offset until an end listener clears
 * it and commits margins or visibility. smoothScrollTo uses property animators instead. Durations
 * are 300 ms, except 350 ms for the horizontal slide and 800 ms for scrolling.
 */
package com.velritia.collage.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;

/**
 * View Animation Util
 */

public class ViewAnimUtils {

    /**
     * 垂直平移后修改底部边距
     * @param view The base view to animate
     * @param marginLayoutParams The margin values of the view
     * @param size Distance in pixels
     */
    public static void translateBottomMargin(final View view, final ViewGroup
            .MarginLayoutParams marginLayoutParams, final int size) {

        TranslateAnimation animation;
        // Moves the view by size pixels on Y from its current spot, where positive means down.
        // This only shifts drawing, and layout is untouched until the animation ends.
        animation = new TranslateAnimation(0, 0, 0, size);
        animation.setDuration(300);
        // fillAfter keeps the view drawn at the moved spot between the last frame and
        // onAnimationEnd, so it does not jump back first.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // clearAnimation removes the drawn offset, and the margin change plus
                // requestLayout put the view there for real. For example, bottomMargin 200 with
                // size 80 becomes 120. The passed params must be the view's own object, because
                // they are changed in place.
                view.clearAnimation();
                marginLayoutParams.bottomMargin -= size;
                view.requestLayout();
            }
        });
        view.startAnimation(animation);
    }

    /**
     * 垂直平移后修改顶部边距
     * @param view The base view to animate
     * @param marginLayoutParams The margin values of the view
     * @param size Distance in pixels
     */
    public static void translateTopMargin(final View view, final ViewGroup
            .MarginLayoutParams marginLayoutParams, final int size) {

        // Same sequence as translateBottomMargin, but adds size to topMargin.
        TranslateAnimation animation;
        animation = new TranslateAnimation(0, 0, 0, size);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.clearAnimation();
                // For example, topMargin 0 with size 120 becomes 120, the same 120 px the view was
                // drawn lower.
                marginLayoutParams.topMargin += size;
                view.requestLayout();
            }
        });
        view.startAnimation(animation);
    }

    /**
     * 原地淡入淡出
     * @param view The base view
     * @param visibility The wanted view visibility
     */
    public static void fadeVisibility(final View view, final int visibility) {

        // A visibility of VISIBLE fades alpha from 0 to 1. Any other value, such as INVISIBLE or
        // GONE, fades from 1 to 0.
        AlphaAnimation animation = new AlphaAnimation(visibility == View.VISIBLE ?
                0F : 1F, visibility == View.VISIBLE ? 1F : 0F);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        // The view must be VISIBLE while the fade runs, or nothing is drawn. The requested
        // visibility is applied only at the end.
        view.setVisibility(View.VISIBLE);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Resets the view's own alpha property, clears the animation's alpha, and then
                // applies the requested visibility, so a fade-out ends hidden rather than
                // transparent.
                view.setAlpha(1);
                view.clearAnimation();
                view.setVisibility(visibility);
            }
        });
        view.startAnimation(animation);
    }

    public static void smoothScrollTo(final View view, int fromY, int distance, long duration) {
        try {
            // Each animator is given one target value, so it starts from the view's current
            // scrollX or scrollY and runs to 0. Both run together over 800 ms.
            ObjectAnimator objectAnimatorX = ObjectAnimator.ofInt(view, "scrollX", 0);
            ObjectAnimator objectAnimatorY = ObjectAnimator.ofInt(view, "scrollY", 0);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(800);
            animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Property animators set the real scroll values, so the view stays at offset 0
                    // after the end.
                    view.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animatorSet.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void slideInFromTop(final View view, final int visibility) {

        TranslateAnimation animation;
        // RELATIVE_TO_SELF with -1.0 means one view height above its place. Showing slides from
        // -height to 0, and hiding slides from 0 to -height.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ? -1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ? 0.0f : -1.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                // Only showing makes the view visible at the start, so it is drawn while sliding
                // in. Hiding keeps the view visible until the end.
                if (visibility == View.VISIBLE) {
                    view.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Clearing the offset and setting visibility in one callback means a hidden view
                // is never drawn back at its rest position.
                view.clearAnimation();
                view.setVisibility(visibility);
            }
        });
        view.startAnimation(animation);
    }

    public static void slideHorizontal(final View view, final int visibility) {

        TranslateAnimation animation;
        // A 1.0 fraction is one view width to the right. Showing slides in from the right, and
        // hiding slides out to the right.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ?
                1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ? 0.0f : 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(350);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                if (visibility == View.VISIBLE) {
                    view.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.clearAnimation();
                view.setVisibility(visibility);
            }
        });
        view.startAnimation(animation);
    }

    public static void slideInFromBottom(final View view, final int visibility) {

        TranslateAnimation animation;
        // A 1.0 fraction is one view height below its place. Showing rises into place, and hiding
        // drops out below.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ? 0.0f : 1.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                if (visibility == View.VISIBLE) {
                    view.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.clearAnimation();
                view.setVisibility(visibility);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Same slide as slideInFromBottom, but subView is never animated and only follows the view's
     * visibility at the start and the end. subView may be null.
     */
    public static void slideVerticalWithSubView(@NonNull final View view,
                                                final int visibility, final View subView) {

        // DebugLog2.logMessage has an empty body, so this call produces no output.
        DebugLog2.logMessage("transformY with subview");
        TranslateAnimation animation;
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, visibility == View.VISIBLE ? 0.0f : 1.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                if (visibility == View.VISIBLE) {
                    view.setVisibility(visibility);
                    if (subView != null) {
                        // subView becomes visible together with view, only when showing.
                        subView.setVisibility(visibility);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.clearAnimation();
                view.setVisibility(visibility);
                if (subView != null) {
                    // At the end, subView gets the same final visibility as view.
                    subView.setVisibility(visibility);
                }
            }
        });
        view.startAnimation(animation);
    }

}
