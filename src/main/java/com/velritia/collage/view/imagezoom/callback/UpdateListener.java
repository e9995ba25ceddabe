package com.velritia.collage.view.imagezoom.callback;

/**
 * callback invoked on an update.
 */
public interface UpdateListener {
  
  /**
   * Takes no arguments. The listener reads any new state itself.
   */
  void onUpdate();
  
}
