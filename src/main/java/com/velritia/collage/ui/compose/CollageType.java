/*
 * Lists the three collage modes: frame, free and link.
 */
package com.velritia.collage.ui.compose;

public enum  CollageType {
    collageFrame,
    collageFree,
    collageLink,
}
