// Stand-in for com.zhihu.matisse.internal.loader.AlbumMediaLoader of Matisse (com.zhihu.android:matisse),
// which the registry does not serve: reads the photos of one album (or of all of them) from MediaStore,
// newest first.
package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.util.Log;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.Set;

public class AlbumMediaLoader {

    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};

    /**
     * Runs the query on the calling thread; a failed query gives an empty cursor.
     */
    public static Cursor load(Context context, Album album) {
        Set<MimeType> types = SelectionSpec.getInstance().mimeTypeSet;
        String bucketId = album.isAll() ? null : album.getId();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AlbumLoader.QUERY_URI, PROJECTION,
                    AlbumLoader.selection(types, bucketId), AlbumLoader.selectionArgs(types, bucketId),
                    AlbumLoader.ORDER_BY);
        } catch (RuntimeException e) {
            Log.w("AlbumMediaLoader", "media query failed", e);
        }
        return cursor != null ? cursor : new MatrixCursor(PROJECTION);
    }
}
