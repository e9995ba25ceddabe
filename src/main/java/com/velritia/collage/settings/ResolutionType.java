/*
 * Int constants naming the photo-save resolution choices used with PreferenceHelper.
 */
package com.velritia.collage.settings;

public @interface ResolutionType {
    int RESOLUTION_0 = 0;
    int RESOLUTION_1 = 1;
    int RESOLUTION_2 = 2;
}
