package com.velritia.photoselector.uicomp;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.velritia.collagemaker.R;

import java.util.List;

/**
 * A named album of photos for the selector's collection list, its first photo serving as cover.
 */
public class PhotoCollection {

    private final String name;
    private final List<PhotoItem> photos;

    public PhotoCollection(String name, List<PhotoItem> photos) {
        this.name = name;
        this.photos = photos;
    }

    public String getName() {
        return name;
    }

    public List<PhotoItem> getPhotos() {
        return photos;
    }

    /**
     * The first photo, or the app's photo placeholder for an empty collection.
     */
    public Uri getCover(Context context) {
        if (photos.isEmpty()) {
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
                    + "/" + R.mipmap.gr_photo_holder);
        }
        return photos.get(0).getUri();
    }
}
