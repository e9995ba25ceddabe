// Stand-in for uCrop's UCropActivity (com.yalantis:ucrop): the served 2.2.0 lacks members the app
// calls elsewhere in uCrop, so the library is replaced as a whole. Only the default output format
// is used here.
package com.yalantis.ucrop;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

public class UCropActivity extends AppCompatActivity {

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
}
