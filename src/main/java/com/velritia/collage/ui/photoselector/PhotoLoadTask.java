package com.velritia.collage.ui.photoselector;

import android.graphics.Bitmap;
import android.net.Uri;

import com.velritia.collage.App;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.photoselector.image.BaseAsyncTask;

import java.util.ArrayList;

/**
 * Background task that decodes the picked photos' Uris into bitmaps no larger than the maximum size
 * (sampled down and turned upright) and hands them to the screen that started it, tagged with its
 * request code.
 */
public class PhotoLoadTask extends BaseAsyncTask<ArrayList<Uri>, Integer, ArrayList<Bitmap>> {

    /**
     * The screen's side. Only onPhotosSelected is required; it gets every bitmap that could be
     * decoded, so an empty list means none could.
     */
    public interface PhotoSelectorListener {
        default void onProcessStart(int requestCode) {
        }

        void onPhotosSelected(ArrayList<Bitmap> bitmaps, int requestCode);

        default void onSelectCancelled(int requestCode) {
        }

        default void onProcessFailed(int requestCode) {
        }
    }

    private ArrayList<Uri> uris;
    private int maxSize = ImageSizeUtils.getDefaultImageSize();
    /**
     * At most this many photos are decoded; 0 means all of them.
     */
    private int maxCount = 0;
    private int requestCode = 0;
    private PhotoSelectorListener listener;
    private boolean failed;

    public void setUris(ArrayList<Uri> uris) {
        this.uris = uris;
    }

    /**
     * The longest side, in pixels, a decoded bitmap may have.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Pass null when the screen goes away, so a late result reaches no one.
     */
    public void setListener(PhotoSelectorListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onProcessStart(requestCode);
        }
    }

    /**
     * Decodes the Uris passed to execute, or those set with setUris when none are passed. A photo that
     * cannot be read is left out.
     */
    @Override
    protected ArrayList<Bitmap> doInBackground(ArrayList<Uri>... params) {
        ArrayList<Uri> source = params != null && params.length > 0 && params[0] != null ? params[0] : uris;
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        if (source == null) {
            return bitmaps;
        }
        try {
            BitmapUtils bitmapUtils = new BitmapUtils(App.getAppContext());
            for (Uri uri : source) {
                if (maxCount > 0 && bitmaps.size() >= maxCount) {
                    break;
                }
                if (isCancelled()) {
                    break;
                }
                Bitmap bitmap = bitmapUtils.loadRotatedBitmap(uri, maxSize, maxSize);
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            failed = true;
        }
        return bitmaps;
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
        if (listener == null) {
            return;
        }
        if (failed) {
            listener.onProcessFailed(requestCode);
        } else {
            listener.onPhotosSelected(bitmaps, requestCode);
        }
    }

    @Override
    protected void onCancelled(ArrayList<Bitmap> bitmaps) {
        if (listener != null) {
            listener.onSelectCancelled(requestCode);
        }
    }
}
