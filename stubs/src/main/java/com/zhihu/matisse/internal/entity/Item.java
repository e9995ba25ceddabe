// Stand-in for com.zhihu.matisse.internal.entity.Item of Matisse (com.zhihu.android:matisse), which the
// registry does not serve: one photo of the grid, read from a MediaStore row, with its content Uri.
package com.zhihu.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Item {

    public final long id;
    public final String mimeType;
    public final Uri uri;
    public final long size;

    private Item(long id, String mimeType, long size) {
        this.id = id;
        this.mimeType = mimeType;
        this.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        this.size = size;
    }

    /**
     * Reads the photo at the cursor's current row of an AlbumMediaLoader cursor.
     */
    public static Item valueOf(Cursor cursor) {
        return new Item(cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
    }

    public Uri getContentUri() {
        return uri;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        return id == other.id && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(id).hashCode() + uri.hashCode();
    }
}
