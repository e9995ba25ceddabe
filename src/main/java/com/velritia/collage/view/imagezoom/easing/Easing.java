/*
 * Maps elapsed time to a value moving from base by end over duration, accelerating in,
 * decelerating out, or both.
 */
package com.velritia.collage.view.imagezoom.easing;

/**
 * easing effect.
 */
public interface Easing {

  double easeIn(double time, double base, double end, double duration);

  double easeOut(double time, double base, double end, double duration);

  double easeInOut(double time, double base, double end, double duration);
}
