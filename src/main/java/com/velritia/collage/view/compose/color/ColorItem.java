/*
 * Mutable pair of an ARGB color int and a string name. ColorPalette stores numeric ids in the
 * name.
 */
package com.velritia.collage.view.compose.color;

public class ColorItem {
    private int color;
    private String name;

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }
}
