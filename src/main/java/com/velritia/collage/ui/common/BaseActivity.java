package com.velritia.collage.ui.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens; views and fragments cast their Context to it for its fragment
 * manager.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
