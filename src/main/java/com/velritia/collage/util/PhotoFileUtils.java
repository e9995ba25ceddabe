/*
 * Writes bitmaps as JPEG files and copies files into an app-private folder or a user-visible
 * storage folder, then tells the Android media index about the result. Most save helpers follow
 * the same steps: pick a directory, make sure it exists, build a File, and hand it to
 * compressBitmapTo. That method records failures with Crashlytics and rethrows, so each caller can
 * catch the error and still return the File. The public storage folder comes from getStorageDir,
 * which reads a path kept in the "acquirePath" preferences (written by saveStorePath) and
 * otherwise falls back on the external storage state. refreshMediaStore and deleteFile run the
 * media-store insert, the scan broadcast and the MediaScannerConnection scan so that gallery apps
 * see the change.
 */
package com.velritia.collage.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velritia.collage.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;

public class PhotoFileUtils {
    private static final String TAG = "savePhotoTool";
    private static final String DIR_NAME = "PhotoEditor";

    /**
     * Created once, when the class is first loaded, through App.getInstance(); getStorageDir reads
     * the "storePath" key from it.
     */
    private static SharedPreferences acquirePathPrefs   = App.getInstance().getSharedPreferences("acquirePath",
            Context.MODE_PRIVATE);
    /**
     * One editor shared by every saveStorePath call; commit() after each put writes the value
     * synchronously.
     */
    private static SharedPreferences.Editor prefsEditor = acquirePathPrefs.edit();


    /**
     * Writes bmp at quality 100 into the private PhotoEditor folder under fileName, overwriting
     * any file of that name. The File is returned even when writing failed, so a caller that needs
     * the image has to check that it exists.
     */
    public static File saveBitmapToPhotoEditorDir(Bitmap bmp, String fileName) {
        File outdir = App.getInstance().getDir(DIR_NAME, Context.MODE_PRIVATE);
        String storePath = outdir.getAbsolutePath();
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        File imgFile = new File(storePath, fileName);
        try {
            compressBitmapTo(bmp, imgFile.getAbsolutePath(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgFile;
    }

    /**
     * Deletes only the direct entries of the private PhotoEditor folder. File.delete() fails on a
     * subfolder that still holds files, and such failures are only logged.
     */
    public static void clearPhotoEditorDir() {
        File outdir = App.getInstance().getDir(DIR_NAME, Context.MODE_PRIVATE);

        File appDir = outdir;
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        File[] list = appDir.listFiles();
        if (list != null) {
            for (File item : list) {
                if (item.delete()) {
                    DebugLog2.logMessage("temp file delete succeed：" + item.getAbsolutePath());
                } else {
                    DebugLog2.logMessage("temp file delete failed:" + item.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Same direct-entry deletion as clearPhotoEditorDir, applied to the folder returned by
     * getCropCacheDir.
     */
    public static void clearCropCacheDir() {
        File outdir = getCropCacheDir();

        DebugLog2.logFormatted(TAG, "Crop Cache path = " + outdir.getAbsolutePath());

        File appDir = outdir;
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        File[] list = appDir.listFiles();
        if (list != null) {
            for (File item : list) {
                if (item.delete()) {
                    DebugLog2.logMessage("temp file delete succeed：" + item.getAbsolutePath());
                } else {
                    DebugLog2.logMessage("temp file delete failed:" + item.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Copies oldPath to newPath byte for byte in 1444-byte chunks, creating or truncating newPath.
     * Returns true after a full copy, false when oldPath does not exist, and false when opening,
     * reading or writing throws.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { // 文件存在时
                // try-with-resources closes both streams even when a read or write throws, before
                // the outer handler returns false.
                try (InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                        FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; // 字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            return false;
        }
        return false;

    }

    /**
     * 复制整个文件夹内容
     *
     * @param oldPath
     *            String 原文件路径
     * @param newPath
     *            String 复制后路径
     */
    public static void copyFolder(String oldPath, String newPath) {

        // The target folder tree is created before the source is listed, so each copied file has a
        // parent folder to land in.
        try {
            (new File(newPath)).mkdirs(); // 如果文件夹不存在 则建立新文件夹
            File oldDir = new File(oldPath);
            String[] file = oldDir.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                // Source paths are joined with or without an added separator, so both "a/b" and
                // "a/b/" give "a/b/name".
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    try (FileInputStream input = new FileInputStream(temp);
                            FileOutputStream output = new FileOutputStream(newPath + "/" + (temp.getName()).toString())) {
                        byte[] buffer = new byte[1024 * 5];
                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            output.write(buffer, 0, len);
                        }
                        output.flush();
                    }
                }
                // Subfolders recurse with the same name appended to both paths, so the target
                // mirrors the source tree level by level.
                if (temp.isDirectory()) {// 如果是子文件夹
                    copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
                }
            }
        } catch (Exception e) {
            System.out.println("复制整个文件夹内容操作出错");
            e.printStackTrace();

        }

    }

    /**
     * Deletes the file at path if it exists. After a successful delete it sends the scan broadcast
     * and requests a media scan so gallery apps drop the entry. A missing file or a failed delete
     * changes nothing beyond a log line.
     */
    public static void deleteFile(String path) {
        File outdir = App.getInstance().getDir(DIR_NAME, Context.MODE_PRIVATE);
        if (!outdir.exists()) {
            outdir.mkdirs();
        }
        try {
            File imgFile = new File(path);
            if (imgFile.exists()) {
                if (imgFile.delete()) {
                    DebugLog2.logMessage("temp file delete succeed：" + imgFile.getAbsolutePath());
                    sendScanBroadcast(path, App.getInstance());
                    scanMediaFile(path);
                } else {
                    DebugLog2.logMessage("temp file delete failed:" + imgFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the private "CropCache" folder that clearCropCacheDir empties.
     */
    public static File getCropCacheDir() {
        File outdir = App.getInstance().getDir("CropCache", Context.MODE_PRIVATE);
        if (!outdir.exists()) {
            outdir.mkdirs();
        }
        return outdir;
    }

    /**
     * With bHaveSdcard true, returns the public DCIM path with "/Camera/" appended, trailing slash
     * included. Otherwise it returns the absolute path of the private PhotoEditor folder. Either
     * folder is created if absent, and the result of mkdirs() is not checked.
     */
    @Nullable
    public static String getStorageDirFor(boolean bHaveSdcard) {
        String storePath = null;
        if (bHaveSdcard) {
            storePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/";
            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
        } else {
            File outdir = App.getInstance().getDir(DIR_NAME, Context.MODE_PRIVATE);
            storePath = outdir.getAbsolutePath();

            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
        }
        return storePath;
    }

    /**
     * The folder picked in FileSystemActivity (saveStorePath) while it can be written to, else the
     * default for the storage state.
     */
    @Nullable
    public static String getStorageDir() {
        String picked = acquirePathPrefs.getString("storePath", null);
        // A stored folder is used only while it can still be written. If the picked folder was
        // removed or lost write permission, the storage-state default is used instead, and the
        // stored value stays as it is.
        if (picked != null && new File(picked).canWrite()) {
            return picked;
        }
        // MEDIA_MOUNTED is the only state counted as usable external storage; read-only or removed
        // states fall back to the private folder.
        boolean bHaveSdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return getStorageDirFor(bHaveSdcard);
    }

    /**
     * Encodes bitmap as JPEG at the given quality (Bitmap.compress takes 0 to 100) into absPath,
     * replacing any existing file. An Exception is recorded with Crashlytics and rethrown. An
     * Error is printed and recorded but not rethrown, so the call then returns normally.
     */
    public static void compressBitmapTo(@NonNull Bitmap bitmap, String absPath, int quality) throws Exception {
        Objects.requireNonNull(bitmap);

        try {
            File outfile = new File(absPath);
            try (FileOutputStream fos = new FileOutputStream(outfile)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            throw exception;
        } catch (Error error) {
            error.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    }

    /**
     * Saves bmp into getStorageDir() under a time-based name; for example, a clock reading of
     * 12345 ms gives "img12345.jpg". Two calls within the same millisecond get the same name, and
     * the later one overwrites the earlier. Compression failures are recorded, and the File is
     * still returned.
     */
    @Nullable
    public static File saveBitmapToStorage(Bitmap bmp) {
        boolean bHaveSdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String storePath = getStorageDir();

        String fileName = "img" + System.currentTimeMillis() + ".jpg";
        File imgFile = new File(storePath, fileName);
        try {
            compressBitmapTo(bmp, imgFile.getAbsolutePath(), 100);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return imgFile;
    }

    /**
     * Chooses its folder like getStorageDirFor but ignores the stored pick. Its private fallback
     * is a separate "Camera" folder rather than PhotoEditor.
     */
    @Nullable
    public static File saveBitmapToCamera(Bitmap bmp, String filename) {
        boolean bHaveSdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String storePath = null;
        if (bHaveSdcard) {
            storePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/";
            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
        } else {
            File outdir = App.getInstance().getDir("Camera", Context.MODE_PRIVATE);
            storePath = outdir.getAbsolutePath();

            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
        }

        File imgFile = new File(storePath, filename);
        try {
            compressBitmapTo(bmp, imgFile.getAbsolutePath(), 100);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return imgFile;
    }

    /**
     * Copies oldPath into getStorageDir() under an "img<millis>.jpg" name and returns the new
     * File. Returns null when copyFile reports failure or throws.
     */
    @Nullable
    public static File copyFileToStorage(String oldPath) {
        String storePath = getStorageDir();

        String fileName = "img" + System.currentTimeMillis() + ".jpg";
        File imgFile = new File(storePath, fileName);
        try {
            if (!copyFile(oldPath, imgFile.getAbsolutePath())) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return imgFile;
    }

    /**
     * Like saveBitmapToPhotoEditorDir, but names the file "temp_<millis>.jpg", so
     * clearPhotoEditorDir removes it along with the rest of that folder.
     */
    public static File saveTempBitmap(Bitmap bmp) {
        File outdir = App.getInstance().getDir(DIR_NAME, Context.MODE_PRIVATE);
        String storePath = outdir.getAbsolutePath();
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String fileName = "temp_" + System.currentTimeMillis() + ".jpg";
        File imgFile = new File(storePath, fileName);
        try {
            compressBitmapTo(bmp, imgFile.getAbsolutePath(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgFile;
    }

    /**
     * Runs three independent notifications in order: a direct MediaStore insert, the scan
     * broadcast, and a MediaScannerConnection scan. Each step catches its own failures, so one
     * failing does not stop the next.
     */
    public static void refreshMediaStore(String fullFileName, Context context) {
        insertIntoMediaStore(fullFileName, context);
        sendScanBroadcast(fullFileName, context);
        scanMediaFile(fullFileName);
    }

    private static void insertIntoMediaStore(String filepath, Context context) {
        try {
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentApiVersion < Build.VERSION_CODES.R) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filepath);
                values.put(MediaStore.MediaColumns.DATE_TAKEN, new File(filepath).lastModified());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            Uri uri = Uri.parse("file://" + filepath);
            if (currentApiVersion >= Build.VERSION_CODES.N) {
                // getUriForFile throws IllegalArgumentException when the provider's configured
                // paths do not cover the file; the catch below then skips the notification.
                uri = FileProvider.getUriForFile(context,
                        "com.velritia.collagemaker.fileprovider", new File(filepath));
            }
            context.getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI for the path; errors are printed
     * and otherwise ignored.
     */
    private static void sendScanBroadcast(String filepath, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(filepath)));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks MediaScannerConnection to scan the single path through the application context. The
     * completion listener is empty, so the scan result is never observed.
     */
    private static void scanMediaFile(String filepath) {
        try {
            MediaScannerConnection.scanFile(App.getAppContext(), new String[]{filepath},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores filePath as the "storePath" folder that getStorageDir prefers. commit() blocks until
     * the value is written, and the shared prefsEditor is reused across calls.
     */
    public static void saveStorePath(String filePath) {
        prefsEditor.putString("storePath", filePath);
        prefsEditor.commit();
    }

}
