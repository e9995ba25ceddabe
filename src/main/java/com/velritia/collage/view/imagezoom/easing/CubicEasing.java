/*
 * Cubic curves where base is the start value, end is the total change and time runs from 0 to
 * duration; at time = duration each returns base + end.
 */
package com.velritia.collage.view.imagezoom.easing;

/**
 * cubic easing in, out and in out.
 */
public class CubicEasing implements Easing {

  @Override
  public double easeIn(double time, double base, double end, double duration) {
    return end * (time /= duration) * time * time + base;
  }

  @Override
  public double easeOut(double time, double base, double end, double duration) {
    return end * ((time = time / duration - 1) * time * time + 1) + base;
  }

  @Override
  public double easeInOut(double time, double base, double end, double duration) {
    // Splits the span in half: the first half accelerates, the second mirrors it, e.g. time =
    // duration/2 gives base + end/2.
    if ((time /= duration / 2) < 1) return end / 2 * time * time * time + base;
    return end / 2 * ((time -= 2) * time * time + 2) + base;
  }
}
