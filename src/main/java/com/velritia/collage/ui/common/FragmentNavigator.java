package com.velritia.collage.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.velritia.collage.util.ui.TransitionType;

/**
 * Shows a fragment in a screen of its own (FragmentHostActivity). Back goes to the fragment first:
 * a BaseFragment whose onBackPressed allows it is closed with its screen.
 */
public class FragmentNavigator {

    public static void show(Context context, Fragment fragment) {
        show(context, fragment, TransitionType.fade, TransitionType.fade);
    }

    public static void show(Context context, final Fragment fragment, TransitionType enter, TransitionType exit) {
        FragmentHostActivity.pending = fragment;
        context.startActivity(new Intent(context, FragmentHostActivity.class));
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(enter.enterAnim, exit.exitAnim);
        }
    }
}
