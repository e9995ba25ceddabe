package com.velritia.collage.ui.common;

import android.content.Context;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velritia.collage.util.ui.TransitionType;

/**
 * Shows a fragment over the whole content of its host activity. Back goes to the fragment first: a
 * BaseFragment whose onBackPressed allows it is closed.
 */
public class FragmentNavigator {

    public static void show(Context context, Fragment fragment) {
        show(context, fragment, TransitionType.fade, TransitionType.fade);
    }

    public static void show(Context context, final Fragment fragment, TransitionType enter, TransitionType exit) {
        FragmentActivity activity = (FragmentActivity) context;
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(enter.enterAnim, exit.exitAnim, enter.enterAnim, exit.exitAnim)
                .add(android.R.id.content, fragment)
                .commitAllowingStateLoss();
        if (fragment instanceof BaseFragment) {
            activity.getOnBackPressedDispatcher().addCallback(fragment, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    BaseFragment shown = (BaseFragment) fragment;
                    if (shown.onBackPressed()) {
                        shown.close();
                    }
                }
            });
        }
    }
}
