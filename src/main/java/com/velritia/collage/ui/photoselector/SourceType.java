/*
 * Names two photo source kinds: folder and files.
 */
package com.velritia.collage.ui.photoselector;

public enum  SourceType {
    folder,files
}
