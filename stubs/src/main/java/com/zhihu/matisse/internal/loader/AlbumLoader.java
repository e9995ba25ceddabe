// Stand-in for com.zhihu.matisse.internal.loader.AlbumLoader of Matisse (com.zhihu.android:matisse),
// which the registry does not serve: reads the photos' buckets from MediaStore and returns one row per
// album, "All" first, each with its newest photo as cover and its photo count.
package com.zhihu.matisse.internal.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A plain class whose static load runs the query directly, whereas Matisse's AlbumLoader is a
 * CursorLoader that a LoaderManager runs and delivers.
 */
public class AlbumLoader {

    public static final String COLUMN_BUCKET_ID = "bucket_id";
    public static final String COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_COUNT = "count";

    static final Uri QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final String ORDER_BY = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, COLUMN_BUCKET_ID, COLUMN_BUCKET_DISPLAY_NAME, COLUMN_URI, COLUMN_COUNT};

    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID, COLUMN_BUCKET_ID, COLUMN_BUCKET_DISPLAY_NAME};

    /**
     * Runs the query on the calling thread; the collections call it off the main thread. A failed query
     * (no storage permission, for one) gives just the empty "All" album.
     */
    public static Cursor load(Context context) {
        Map<String, BucketRow> buckets = new LinkedHashMap<>();
        Uri allCover = null;
        long total = 0;
        Set<MimeType> types = SelectionSpec.getInstance().mimeTypeSet;
        try (Cursor photos = context.getContentResolver().query(QUERY_URI, PROJECTION,
                selection(types, null), selectionArgs(types, null), ORDER_BY)) {
            while (photos != null && photos.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(QUERY_URI, photos.getLong(0));
                String bucketId = photos.getString(1);
                BucketRow row = buckets.get(bucketId);
                if (row == null) {
                    row = new BucketRow(photos.getString(2), uri);
                    buckets.put(bucketId, row);
                }
                row.count++;
                if (allCover == null) {
                    allCover = uri;
                }
                total++;
            }
        } catch (RuntimeException e) {
            Log.w("AlbumLoader", "media query failed", e);
        }

        MatrixCursor albums = new MatrixCursor(COLUMNS);
        long rowId = 0;
        albums.addRow(new Object[]{rowId++, Album.ALBUM_ID_ALL, Album.ALBUM_NAME_ALL,
                allCover == null ? null : allCover.toString(), total});
        for (Map.Entry<String, BucketRow> bucket : buckets.entrySet()) {
            BucketRow row = bucket.getValue();
            albums.addRow(new Object[]{rowId++, bucket.getKey(), row.name, row.cover.toString(), row.count});
        }
        return albums;
    }

    /**
     * Photos of the chosen types with some content, and of one bucket when bucketId is given.
     */
    static String selection(Set<MimeType> types, String bucketId) {
        StringBuilder selection = new StringBuilder(MediaStore.MediaColumns.SIZE + ">0");
        if (types != null && !types.isEmpty()) {
            selection.append(" AND ").append(MediaStore.MediaColumns.MIME_TYPE).append(" IN (");
            for (int i = 0; i < types.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
            }
            selection.append(")");
        }
        if (bucketId != null) {
            selection.append(" AND ").append(COLUMN_BUCKET_ID).append("=?");
        }
        return selection.toString();
    }

    static String[] selectionArgs(Set<MimeType> types, String bucketId) {
        int typeCount = types == null ? 0 : types.size();
        String[] args = new String[typeCount + (bucketId != null ? 1 : 0)];
        int i = 0;
        if (types != null) {
            for (MimeType type : types) {
                args[i++] = type.toString();
            }
        }
        if (bucketId != null) {
            args[i] = bucketId;
        }
        return args;
    }

    private static final class BucketRow {
        final String name;
        final Uri cover;
        long count;

        BucketRow(String name, Uri cover) {
            this.name = name;
            this.cover = cover;
        }
    }
}
