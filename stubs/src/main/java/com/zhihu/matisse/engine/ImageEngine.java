// Stand-in for com.zhihu.matisse.engine.ImageEngine of Matisse (com.zhihu.android:matisse), which the
// registry does not serve: how the picker grid and album list load their thumbnails.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {

    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
}
