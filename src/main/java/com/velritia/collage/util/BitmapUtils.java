package com.velritia.collage.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.velritia.collage.App;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility functions for bitmap file.
 */
public class BitmapUtils {
    /**
     * Unused in this file; logging here goes through printStackTrace.
     */
    private static final String TAG = "BitmapUtils";

    /**
     * Used by saveBitmap for every format; PNG is lossless and ignores it.
     */
    private static final int JPEG_QUALITY = 100;

    /**
     * Single-column projection, so readExifOrientation reads the value at index 0.
     */
    private static final String[] ORIENTATION_COLUMNS = {
            MediaStore.Images.ImageColumns.ORIENTATION,
    };

    /**
     * Orientation in degrees that needs no rotation, so no extra bitmap is made.
     */
    private static final int ORIGIN = 0;

    /**
     * Needed for the content resolver and the cache directory; the static methods do not use it.
     */
    private final Context context;

    /**
     * Construct function.
     * @param context context
     */
    public BitmapUtils(Context context) {
        this.context = context;
    }

    /**
     * Decodes DEFAULT-flag base64. Returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64Bitmap(String encodeBase64Bitmap) {
        byte[] decode = Base64.decode(encodeBase64Bitmap, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    /**
     *
     *
     * Bitmap to base64
     *
     * @param bitmap Bitmap
     *
     * @return String
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Stays null for a null bitmap or when the stream throws.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG has no alpha channel, so transparent pixels do not survive the round trip.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read
                // here.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Accepts null, so it can run in a finally block whether or not the stream was opened.
     */
    private void closeQuietly(Closeable close) {
        try {
            if (close != null) {
                close.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies m to the whole of src. Filtering is on so scaled or rotated pixels are smoothed.
     */
    public static Bitmap transformBitmap(Bitmap src, Matrix m) {
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }


    /**
     * Decodes in two stages: an integer sample size cuts memory during decoding, then an exact
     * float scale trims the result. targetW and targetH must be positive, because zero makes the
     * integer division throw ArithmeticException.
     */
    private Bitmap decodeSampledBitmap(Uri uri, int targetW, int targetH) {

            InputStream input = null;
            Bitmap reducedSizeBitmap = null;

        try {
            Rect bounds = getImageBounds(uri);
            // Takes the smaller sample size of the two orientations, so the image can still fill
            // the target after a later 90 degree rotation. Example: a 4000x3000 image with a
            // 1000x800 target gives min(max(4, 3), max(5, 3)) = 4.
            int scale = Math.min(
                    Math.max(bounds.width() / targetW, bounds.height() / targetH),
                    Math.max(bounds.width() / targetH, bounds.height() / targetW));

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The ratio is 0 when the image is smaller than the target, so it is clamped to 1 (no
            // sampling). The decoder may round the value down to a power of two.
            options.inSampleSize = Math.max(scale, 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            ContentResolver contentResolver = context.getContentResolver();
            input = contentResolver.openInputStream(uri);
            reducedSizeBitmap = BitmapFactory.decodeStream(input, null, options);
            } catch (FileNotFoundException e) {
                // On this path reducedSizeBitmap stays null and the method returns null.
                String message = "FileNotFoundException: " + uri;
            } finally {
                closeQuietly(input);
            }
        if (reducedSizeBitmap != null) {
            // Takes the larger fit over both orientations, so the result covers the target either
            // way round. In the 4000x3000 example, sampling by 4 gives 1000x750, and max(min(1.0,
            // 1.07), min(0.8, 1.33)) = 1.0, so no resize follows.
            float scale = Math.max(Math.min((float) targetW / reducedSizeBitmap.getWidth(),
                    (float) targetH / reducedSizeBitmap.getHeight()), Math.min
                    ((float) targetH / reducedSizeBitmap.getWidth(),
                            (float) targetW / reducedSizeBitmap.getHeight()));
            // Only ever scales down; a bitmap smaller than the target is returned as decoded.
            if (scale < 1) {
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                Bitmap resizedBitmap = transformBitmap(reducedSizeBitmap, matrix);
                // The sampled bitmap is no longer referenced once the scaled copy replaces it.
                reducedSizeBitmap.recycle();
                reducedSizeBitmap = resizedBitmap;
            }
        }
        return reducedSizeBitmap;
    }

    /**
     * Decode bitmap from the file.
     * @param filePath The full path of the file to decode
     * @return The decoded bitmap, or null on failure
     */
    public static Bitmap decodeBitmapFile(String filePath) {
        // Returns null when the file is missing or cannot be decoded; any exception is logged, not
        // thrown.
        try {
            return BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
             e.printStackTrace();
        }
        return null;
    }

    /**
     * Scales src to cover width x height, keeping its aspect ratio, and cuts out the centre. Used
     * for square previews and thumbnails.
     */
    public static Bitmap centerCrop(Bitmap src, int width, int height) {
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - src.getWidth() * scale) / 2f,
                (height - src.getHeight() * scale) / 2f);
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Stretches src to exactly width x height in the given config.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height, Bitmap.Config config) {
        Bitmap out = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Model input for a float image model: the bitmap scaled to width x height, one float per
     * channel in RGB order, each (value - mean) / std, in a direct buffer of native byte order.
     */
    public static ByteBuffer toNormalizedBuffer(Bitmap bitmap, int width, int height, float mean, float std) {
        Bitmap scaled = bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 3 * 4);
        buffer.order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            buffer.putFloat((((pixel >> 16) & 0xFF) - mean) / std);
            buffer.putFloat((((pixel >> 8) & 0xFF) - mean) / std);
            buffer.putFloat(((pixel & 0xFF) - mean) / std);
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * Reads only the header (inJustDecodeBounds), so no pixel memory is allocated. If the stream
     * cannot be opened, the rect stays empty at 0x0.
     */
    private Rect getImageBounds(Uri uri) {
        Rect rect = new Rect();
        InputStream input = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            input = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            rect.right = options.outWidth;
            rect.bottom = options.outHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(input);
        }
        return rect;
    }

    /**
     * Returns the MediaStore orientation in degrees. Gives 0 when the query returns no cursor or
     * no row.
     */
    private int readExifOrientation(Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, ORIENTATION_COLUMNS, null, null, null);
        int orientation = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                orientation = cursor.getInt(0);
            }
            cursor.close();
        }
        return orientation;
    }

    /**
     *
     * @param filename Asset filename path without "file:///android_asset/"
     * @return The asset bitmap
     */
    public static Bitmap loadAssetBitmap(String filename) {
        // If opening the asset fails, input stays null and decodeStream returns null for it.
        Bitmap ret = null;
        try {
            AssetManager assets = App.getInstance().getApplicationContext().getAssets();
            InputStream input = null;
            try {
                input = assets.open(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ret = BitmapFactory.decodeStream(input);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 指定图片的文件读取成Bitmap
     *
     * @param file 文件
     * @return 读取的Bitmap，失败时为null
     */
    public static Bitmap decodeBitmapFromFile(File file) {
        // Returns null for a null file, a missing file, or any decode failure. The stream is
        // always closed.
        Bitmap bitmap = null;
        if (file == null) {
            return null;
        }
        BufferedInputStream bufferedInputStream = null;
        try {
            if (file.exists()) {

                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);

            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return bitmap;
    }

    /**
     * 指定图片的文件读取成Bitmap
     *
     * @param path 文件路径
     * @return 读取的Bitmap，失败时为null
     */
    public static Bitmap decodeBitmapFromPath(String path) {
        // Same contract as decodeBitmapFromFile, but takes a path; an empty path returns null.
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File file = new File(path);
        BufferedInputStream bufferedInputStream = null;
        try {
            if (file.exists()) {

                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);

            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return bitmap;
    }

    /**
     * Load bitmap specified by uri and can sample down using targetW and targetH.
     * It can also rotate the image from the exif information.
     * @param uri The path from which to load the image.
     * @param targetW The target width to load.
     * @param targetH The target height to load.
     * @return The loaded bitmap.
     */
    public Bitmap loadRotatedBitmap(Uri uri, int targetW, int targetH) {
        // Sampling happens before rotation, so the rotation copies the smaller bitmap. A 90 or 270
        // degree rotation swaps width and height, which is why decodeSampledBitmap fits both
        // orientations.
        Bitmap bitmap = decodeSampledBitmap(uri, targetW, targetH);
        if (bitmap != null) {
            int orientation = readExifOrientation(uri);
            if (orientation != ORIGIN) {
                Matrix matrix = new Matrix();
                matrix.setRotate(orientation);
                // The unrotated bitmap is recycled once the rotated copy replaces it.
                Bitmap rotatedBitmap = transformBitmap(bitmap, matrix);
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        }
        return bitmap;
    }

    /**
     * This function saves the bitmap with a specific filename in the given directory,
     * or in the cache folder when no directory is given.
     * @param bitmap The bitmap to save.
     * @param directory The target directory, or null for the cache folder.
     * @param filename The name of the saved file.
     * @param format The format of the saved image like JPEG/PNG.
     * @return The saved file, or null if the directory cannot be created or the save fails.
     */
    public File saveBitmap(Bitmap bitmap, String directory, String filename,
                                         Bitmap.CompressFormat format) {
        String byDirectory = directory;
        if (byDirectory == null) {
            // The cache directory is used as given, without a mkdirs check.
            File directoryFile = context.getCacheDir();
            byDirectory = directoryFile.getAbsolutePath();
        } else {
            File dir = new File(byDirectory);
            if (!dir.isDirectory()) {
                // A missing directory is created with all its parents; null is returned only when
                // that fails.
                if (!dir.mkdirs()) {
                    return null;
                }
            }
        }
        final String SUFFIX_PNG = ".png";
        final String SUFFIX_JPG = ".jpg";
        // PNG gets ".png" and every other format gets ".jpg".
        String fullFileName = filename
                + (format == Bitmap.CompressFormat.PNG ? SUFFIX_PNG : SUFFIX_JPG);
        OutputStream os = null;
        File file = new File(byDirectory, fullFileName);
        try {
            os = new FileOutputStream(file);
            if (!bitmap.compress(format, JPEG_QUALITY, os)) {
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(os);
        }
        // The File is returned only when the stream opened and the encode succeeded.
        return file;
    }
}
