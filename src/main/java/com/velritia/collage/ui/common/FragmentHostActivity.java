package com.velritia.collage.ui.common;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

/**
 * The screen FragmentNavigator opens a fragment in: the fragment fills it, back goes to the fragment
 * first, and the screen closes with it, so the screen that opened it may finish meanwhile.
 */
public class FragmentHostActivity extends BaseActivity {

    /** The fragment handed over by FragmentNavigator, taken by the next host created. */
    static Fragment pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Fragment fragment = pending;
        pending = null;
        if (fragment == null || savedInstanceState != null) {
            // A host recreated by the system has no fragment object to show.
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        getOnBackPressedDispatcher().addCallback(fragment, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!(fragment instanceof BaseFragment) || ((BaseFragment) fragment).onBackPressed()) {
                    finish();
                }
            }
        });
    }
}
