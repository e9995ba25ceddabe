/*
 * Enumerates the kinds of editing tool and builds the main-tool subset from them.
 */
package com.velritia.collage.util.ui;

import java.util.ArrayList;
import java.util.List;

public enum EditToolType {

    TypeUnknow,
    
    TypeCuter,
    TypeFilter,
    TypeSticker,
    TypeLayout,
    TypeText,
    TypeSmudge,
    TypeAdjust,

	TypeFocusBlur,
	TypeSharpness,
	TypeVignette,
	TypeMosaic,
	TypeHDR,
    TypeTurn,
	TypeEdit,
    TypeNeon,
    TypeDrip,
    ;

    /**
     * Builds a new list on each call, in a fixed order, with 11 of the 17 constants; TypeUnknow,
     * TypeSharpness, TypeVignette, TypeHDR, TypeTurn and TypeEdit are left out.
     */
    public static List<EditToolType> getMainToolTypes() {
        List<EditToolType> tools = new ArrayList<>();
        tools.add(TypeLayout);
        tools.add(TypeFilter);
        tools.add(TypeSticker);
        tools.add(TypeText);
        tools.add(TypeAdjust);
        tools.add(TypeNeon);
        tools.add(TypeDrip);
        tools.add(TypeCuter);
        tools.add(TypeMosaic);
        tools.add(TypeFocusBlur);
        tools.add(TypeSmudge);
        return tools;
    }
}
