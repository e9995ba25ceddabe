/*
 * Reads a media file's duration in milliseconds with MediaMetadataRetriever. It returns 0 below
 * API level 10 and on any exception, and releases the retriever in finally.
 */
package com.common.music;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.os.Build;

/**
 * 音樂時長工具類
 */
public class MediaDurationUtil {

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static long getDurationMs(String localPath) {
        if (Build.VERSION.SDK_INT < 10) {
            return 0;
        }

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(localPath);
            String durationStr =
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Long.parseLong throws on a missing or non-numeric duration string, and the catch
            // below turns that into 0.
            return Long.parseLong(durationStr);
        } catch (Exception e) {
            return 0;
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
