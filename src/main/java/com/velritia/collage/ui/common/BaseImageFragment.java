/*
 * Takes edited image results, stores them and hands them to subclasses. A result sent through
 * postResult reaches onTempResult on the main thread. A result passed to handleResult is first
 * written to a temp file or to the album, depending on the two flags, and then given to
 * onImageResult with its file set. The photo uri, both flags and the temp file path go into the
 * saved state and are read back in onCreate. The in-memory bitmap is not saved, so after
 * recreation loadBitmap falls back to the temp file.
 */
package com.velritia.collage.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.PhotoFileUtils;

import java.io.File;

// 处理图片结果的 Fragment
public abstract class BaseImageFragment extends BaseFragment {

    /**
     * Defaults to true, so handleResult writes to the temp file and skips the album until this is
     * turned off.
     */
    private boolean saveToTemp = true;

    /**
     * Restored from saved state only when the file still exists on disk.
     */
    private File tempFile;//图片临时保存地

    private Bitmap bitmap;

    private String photoUri;

    private boolean saveToAlbum = false;

    @Override
    protected boolean isSaveEnabled() {
        return true;
    }

    private void dispatchResult(final AdjustResult result) {
        onTempResult(result);
    }

    /**
     * Runs on the caller's thread. Temp takes precedence: with both flags true only saveToTemp
     * runs, and with both false nothing is written and result.file is left as it was.
     */
    protected void handleResult(AdjustResult result) {
        if (isSaveToTemp()) {
            saveToTemp(result);
        } else if (isSaveToAlbum()) {
            saveToAlbum(result);
        }
        onImageResult(result);
    }

    /**
     * Prefers the bitmap set in memory and otherwise decodes the temp file. It returns null when
     * neither exists or when decoding fails, since decodeFile returns null for an unreadable file.
     */
    protected Bitmap loadBitmap() {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            if (tempFile != null) {
                try {
                    bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public File getTempFile() {
        return tempFile;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    public boolean isSaveToTemp() {
        return saveToTemp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Defers delivery to a later main-thread message, so onTempResult never runs inside the
     * caller's current call.
     */
    protected void postResult(final AdjustResult result) {
        postTask(new Runnable() { // 处理结果
            @Override
            public void run() {
                dispatchResult(result);
            }
        });
    }

    /**
     * Assigns result.file even when saving fails, which leaves it null in that case. The media
     * store refresh runs only for a file that exists.
     */
    protected void saveToAlbum(AdjustResult result) {
        if (result != null && result.bitmap != null) {
            File file = PhotoFileUtils.saveBitmapToStorage(result.bitmap);
            result.file = file;
            if (file != null && file.exists()) {
                DebugLog2.logMessage("saveToAlbum succeed");
                PhotoFileUtils.refreshMediaStore(result.file.getAbsolutePath(), getContext());
            } else {
                DebugLog2.logMessage("saveToAlbum error");
            }
        }
    }

    /**
     * Works like saveToAlbum without the media store refresh. A null result or bitmap leaves
     * result.file untouched.
     */
    protected void saveToTemp(AdjustResult result) {
        if (result != null && result.bitmap != null) {
            File file = PhotoFileUtils.saveTempBitmap(result.bitmap);
            result.file = file;
            if (file != null && file.exists()) {
                DebugLog2.logMessage("saveToTemp saveSucceed");
            } else {
                DebugLog2.logMessage("saveToTemp error");
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setSaveToAlbum(boolean saveToAlbum) {
        this.saveToAlbum = saveToAlbum;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog2.logMessage("onCreate ");
        if (savedInstanceState != null) {// 恢复保存的状态
            try {
                String uristring = savedInstanceState.getString("photoUri");
                String tempFilePath = savedInstanceState.getString("tempFile");
                boolean isSaveToTemp = savedInstanceState.getBoolean("isSaveToTemp");
                boolean isSaveToAlbum = savedInstanceState.getBoolean("isSaveToAlbum");
                // getBoolean yields false for a missing key, so a bundle without these keys also
                // turns off temp saving.
                setSaveToTemp(isSaveToTemp);
                setSaveToAlbum(isSaveToAlbum);
                if (uristring != null) {
                    setPhotoUri(uristring);
                }
                if (tempFilePath != null) {
                    File file = new File(tempFilePath);
                    if (file.exists()) {
                        setTempFile(file);
                    }
                }
                DebugLog2.logMessage("onCreate uristring = " + uristring);
            } catch (Exception ex) {
                ex.printStackTrace();
                handleError();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoUri", getPhotoUri());
        outState.putBoolean("isSaveToTemp", isSaveToTemp());
        outState.putBoolean("isSaveToAlbum", isSaveToAlbum());
        // The key is written only when a temp file is set, which is why onCreate checks the
        // restored path for null.
        if (getTempFile() != null) {
            outState.putString("tempFile", getTempFile().getAbsolutePath());
        }
        DebugLog2.logMessage("onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        DebugLog2.logMessage("onViewStateRestored");
    }

    protected abstract void onImageResult(AdjustResult result);

    protected abstract void onTempResult(AdjustResult result);

    public void setSaveToTemp(boolean saveToTemp) {
        this.saveToTemp = saveToTemp;
    }

    public void setTempFile(File tempFile) {
        this.tempFile = tempFile;
    }
}
