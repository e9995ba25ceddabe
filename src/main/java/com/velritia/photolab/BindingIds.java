/*
 * Holds binding id 0, which DataBinderMapperImpl names "_all".
 */
package com.velritia.photolab;

public class BindingIds {
  public static final int ALL_ID = 0;

}
