package com.velritia.collage.util.edit;

import com.velritia.collage.view.TextButton;
import com.velritia.collagemaker.R;

/**
 * Gives the tool buttons of the edit screens their state colours: the text colour they were built
 * with when not selected, the app's blue when selected.
 */
public class ButtonStyler {

    public static void apply(TextButton button) {
        button.setNormalColor(button.getCurrentTextColor());
        button.setSelectColor(button.getResources().getColor(R.color.mid_blue));
    }
}
