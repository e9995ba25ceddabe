/*
 * Builds one fixed list of opaque swatch colors, each tagged with a numeric string id. The list is
 * reached through a lazily created shared instance, and ColorScrollView copies it to build its
 * swatches. The list order is the display order, and the ids are not in sequence. Static checks
 * recognise the transparent None item and opaque black, and getColorName maps a color value back
 * to its id.
 */
package com.velritia.collage.view.compose.color;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ColorPalette {

    /**
     * Created on the first getInstance call.
     */
    private static ColorPalette instance;
    /**
     * Public and mutable, so any caller that changes it changes the palette for every other user
     * of the shared instance.
     */
    public final List<ColorItem> colors = new ArrayList<>();

    /**
     * Stores id as the item's name and never reads the name argument. getColorName later parses
     * that name as an int.
     */
    private ColorItem createItem(String id, int color, String name) {
        ColorItem item = new ColorItem();
        item.setName(id);
        item.setColor(color);
        return item;
    }

    /**
     * Creates the shared palette lazily, and checks for null again while holding the class lock
     * before creating it.
     */
    public static ColorPalette getInstance() {
        if (instance == null) {
            synchronized (ColorPalette.class) {
                if (instance == null) {
                    instance = new ColorPalette();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so new ColorPalette() builds its own separate list apart from the
     * shared instance.
     */
    public ColorPalette() {
        populateColors();
    }

    private void populateColors() {
        // The first three entries are black, grey and white. ColorScrollView pre-selects index 2
        // when it has no None item, so white is the default there.
        List<ColorItem> list = new ArrayList<>();
        //1
        list.add(createItem("1", 0xFF000000, ""));
        //2
        list.add(createItem("2", 0xFFC1C6CA, ""));
        //3
        list.add(createItem("3", 0xFFFFFFFF, ""));


        list.add(createItem("20",0xFFE5E6FA, ""));
        list.add(createItem("29",0xFFC1E4E8, ""));
        list.add(createItem("45",0xFFF6B978, ""));
        list.add(createItem("52",0xFFE0AA12, ""));
        list.add(createItem("56",0xFFF2A0A2, ""));
        list.add(createItem("15",0xFFB3ADAC,""));
        list.add(createItem("19",0xFF6F4B3D, ""));
        list.add(createItem("36",0xFFABCF53, ""));
        list.add(createItem("27",0xFF986EF2,""));

        list.add(createItem("11",0xFFFE4F88, ""));
        list.add(createItem("4",0xFF27CAFF, ""));
        list.add(createItem("5",0xFF1673FF, ""));
        list.add(createItem("6",0xFFFC9314, ""));
        list.add(createItem("7",0xFFED6801, ""));
        list.add(createItem("8",0xFFFFEB01, ""));
        list.add(createItem("9",0xFFFF0000, ""));
        list.add(createItem("10",0xFFE80030, ""));
        list.add(createItem("12",0xFFE5E5E7, ""));
        list.add(createItem("13",0xFF9DA1A4, ""));
        list.add(createItem("14",0xFFD3CCC6, ""));
        list.add(createItem("16",0xFFA68F87, ""));
        list.add(createItem("17",0xFF928179, ""));


        list.add(createItem("18",0xFFB38C6F, ""));
        list.add(createItem("21",0xFFD0C0D7, ""));
        list.add(createItem("22",0xFFCCA6BF, ""));
        list.add(createItem("23",0xFFA69ABE, ""));
        list.add(createItem("24",0xFFA37BB8, ""));
        list.add(createItem("25",0xFFCD77FE, ""));
        list.add(createItem("26",0xFFBC54EF, ""));
        list.add(createItem("28",0xFFEBF7F7, ""));

        list.add(createItem("30",0xFFA7EEE6, ""));
        list.add(createItem("31",0xFFA0D8EF, ""));
        list.add(createItem("32",0xFF84A2D4, ""));
        list.add(createItem("33",0xFF1D50A3, ""));
        list.add(createItem("34",0xFFE0EBAF, ""));
        list.add(createItem("35",0xFFC8DC69, ""));

        list.add(createItem("37",0xFF93CA76, ""));
        list.add(createItem("38",0xFF19D2B2, ""));
        list.add(createItem("39",0xFF00A597, ""));
        list.add(createItem("40",0xFF00A381, ""));
        list.add(createItem("41",0xFF006E55, ""));

        list.add(createItem("42",0xFFF2F3B1, ""));

        list.add(createItem("43",0xFFF9E58C, ""));
        list.add(createItem("44",0xFFFCD675, ""));

        list.add(createItem("46",0xFFF6AC94, ""));
        list.add(createItem("47",0xFFEF7800, ""));
        list.add(createItem("48",0xFFEB5606, ""));
        list.add(createItem("49",0xFFF7511A, ""));


        list.add(createItem("50",0xFFFFD900, ""));

        list.add(createItem("51",0xFFF7B500, ""));
        list.add(createItem("53",0xFFFEEFF2, ""));

        list.add(createItem("54",0xFFF7D5D3, ""));
        list.add(createItem("55",0xFFF8BEBA, ""));

        list.add(createItem("57",0xFFE597B1, ""));
        list.add(createItem("58",0xFFEF827D, ""));
        list.add(createItem("59",0xFFEB6D71, ""));
        list.add(createItem("60",0xFFEB6FA5, ""));
        list.add(createItem("61",0xFFE95295, ""));

        list.add(createItem("62",0xFFE85464, ""));
        list.add(createItem("63",0xFFB90000, ""));
        list.add(createItem("64",0xFFA52141, ""));

        // Entries are added to colors only once, at the end of construction.
        colors.addAll(list);
    }

    /**
     * Builds a new item each call. It is never added to colors, so getColorName returns -1 for its
     * color.
     */
    public ColorItem createNoneItem() {
        ColorItem noneItem = new ColorItem();
        noneItem.setColor(Color.TRANSPARENT);
        noneItem.setName("-1");
        return noneItem;
    }

    /**
     * Matches on the color alone, so any item whose color equals Color.TRANSPARENT counts as None.
     * The item must not be null.
     */
    public static boolean isNone(ColorItem item){
        return Color.TRANSPARENT == item.getColor();
    }

    /**
     * An exact ARGB match, so black with any alpha other than FF does not count.
     */
    public static boolean isBlack(ColorItem item){
        return item.getColor() == 0xFF000000;
    }

    /**
     * Scans the colors in list order and returns the first matching id as an int. For example,
     * 0xFFFFFFFF returns 3, and any color not in the list returns -1.
     */
    public int getColorName(int colorValue){


        for(int i=0;i<colors.size();i++){
            ColorItem item = colors.get(i);
            if(colorValue == item.getColor()){
                return Integer.parseInt(item.getName());
            }
        }

        return -1;
    }
}
