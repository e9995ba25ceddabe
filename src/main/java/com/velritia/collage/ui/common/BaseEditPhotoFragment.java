/*
 * Adds photo source state and result saving to the edit fragment. The source can be a URI, an
 * in-memory bitmap or a temp file, and loadPhotoBitmap prefers the bitmap, falling back to
 * decoding the file. Edit results pass through postEditResult to onPhotoPrepared on the UI thread.
 * saveResult writes them to temp storage or to the album before calling onPhotoSaved. The URI, the
 * temp file path and both save flags survive recreation through the instance state bundle, but the
 * bitmap does not.
 */
package com.velritia.collage.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;

import java.io.File;

/*
 * 包含编辑功能的fragment页面
 */
public abstract class BaseEditPhotoFragment extends BaseEditFragment {

    /**
     * True by default, so a fragment that never calls either setter saves to the cache.
     */
    private boolean saveToTemp = true;//结果是否保存到缓存
    private boolean saveToAlbum = false;//结果是否保存到本地相册

    public void setSaveToTemp(boolean value) {
        saveToTemp = value;
    }

    public void setSaveToAlbum(boolean value) {
        saveToAlbum = value;
    }

    public boolean isSaveToTemp() {
        return saveToTemp;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    /*
     * photoUri bitmap tempFile都可能为空
     * 使用前要先判空
     */
    private String photoUri;//图片源地址
    private Bitmap photoBitmap;//图片源位图
    private File photoFile;//图片源缓存文件

    public void setTempFile(File file) {
        photoFile = file;
    }

    public File getTempFile() {
        return photoFile;
    }

    public void setPhotoUri(String uri) {
        photoUri = uri;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoBitmap(Bitmap b) {
        photoBitmap = b;
    }

    public Bitmap getPhotoBitmap() {
        return photoBitmap;
    }

    /**
     * Returns the held bitmap when one is set; otherwise it decodes photoFile. It yields null when
     * neither is set or decoding fails, and the URI is never consulted.
     */
    protected Bitmap loadPhotoBitmap() {
        Bitmap bitmap = photoBitmap;

        if (photoBitmap == null && photoFile != null) {
            try {
                bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Temp storage wins when both flags are true. With both false nothing is written and
     * result.file keeps its old value, yet onPhotoSaved still runs, on the calling thread.
     */
    protected void saveResult(final AdjustResult result) {
        if (isSaveToTemp()) {
            saveToTemp(result);
        } else if (isSaveToAlbum()) {
            saveToAlbum(result);
        }
        onPhotoSaved(result);
    }

    private void onEditResult(AdjustResult result) {
        onPhotoPrepared(result);
    }

    /**
     * runOnUiThread runs the callback immediately when already on the UI thread, and postToUi
     * drops it when the fragment has no activity.
     */
    protected void postEditResult(final AdjustResult result) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                onEditResult(result);
            }
        });
    }

    protected void saveToTemp(AdjustResult result) {
        if (result == null || result.bitmap == null) {
            return;
        }

        // Overwrites result.file, which callers read the saved file from; the next line treats a
        // null return as a failed write.
        result.file = PhotoFileUtils.saveTempBitmap(result.bitmap);
        if (result.file != null && result.file.exists()) {
            DebugLog2.logMessage("saveToTemp saveSucceed");
        } else {
            DebugLog2.logMessage("saveToTemp error");
        }
    }

    protected void saveToAlbum(AdjustResult result) {
        if (result == null || result.bitmap == null) {
            return;
        }

        result.file = PhotoFileUtils.saveBitmapToStorage(result.bitmap);
        if (result.file != null && result.file.exists()) {
            DebugLog2.logMessage("saveToAlbum succeed");
            PhotoFileUtils.refreshMediaStore(result.file.getAbsolutePath(), getContext());
        } else {
            DebugLog2.logMessage("saveToAlbum error");
        }
    }

    @Override
    protected boolean onBackPressed() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog2.logMessage("onCreate ");
        try {
            // Bundle.getBoolean gives false for a missing key, so a bundle without the flags turns
            // both kinds of saving off.
            if (savedInstanceState != null) {
                String uristring = savedInstanceState.getString("photoUri");
                String filepath = savedInstanceState.getString("tempFile");
                boolean ifsave2temp = savedInstanceState.getBoolean("isSaveToTemp");
                boolean ifsave2album = savedInstanceState.getBoolean("isSaveToAlbum");
                setSaveToTemp(ifsave2temp);
                setSaveToAlbum(ifsave2album);

                if (uristring != null) {
                    setPhotoUri(uristring);
                }
                if (filepath != null) {
                    File file = new File(filepath);
                    // A temp file deleted while the fragment was gone is not restored, which
                    // leaves getTempFile returning null.
                    if (file.exists()) {
                        setTempFile(file);
                    }
                }
                DebugLog2.logMessage("onCreate uristring = " + uristring);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while restoring backs out through handleBack; onAttach has already run
            // by now, so the host activity is known.
            handleBack();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoUri", getPhotoUri());
        outState.putBoolean("isSaveToTemp", isSaveToTemp());
        outState.putBoolean("isSaveToAlbum", isSaveToAlbum());
        // The path is stored only when a temp file exists; on restore the missing key leaves
        // photoFile null.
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

    protected abstract void onPhotoPrepared(AdjustResult result);//在UI线程中回调编辑结果

    protected abstract void onPhotoSaved(AdjustResult result);//结果已保存
}
