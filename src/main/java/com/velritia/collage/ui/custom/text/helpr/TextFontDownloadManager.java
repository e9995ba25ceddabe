/*
 * Downloads a font file from Firebase Storage into the local font directory and reports the result
 * to a DownloadListener. While the download runs, a separate RxJava timer sends approximate
 * progress to the listener on the main thread. A shared one-slot Disposable array lets the storage
 * task's success or failure callback stop that timer. On success the font is then registered with
 * FontManager and the listener gets the final progress and outcome. Callers normally share one
 * instance from getInstance, though the public constructor allows more.
 */
package com.velritia.collage.ui.custom.text.helpr;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

import com.velritia.collage.analytics.Analytics;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class TextFontDownloadManager {
    private static TextFontDownloadManager instance;
    private final String TAG = "TextFontDownloadManager";

    public TextFontDownloadManager() {

    }

    /**
     * Creates the instance on first call; the null check is repeated while holding the class lock,
     * so only a thread that still finds it null under the lock constructs it.
     */
    public static TextFontDownloadManager getInstance() {
        if (instance == null) {
            synchronized (TextFontDownloadManager.class) {
                if (instance == null) {
                    instance = new TextFontDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null fontInfo or an empty fontUrl fails at once through onDownloadFailed, which may then
     * receive null. Past that check fontUrl is not read again: both the local and the remote path
     * are built from fontFileName. The listener may be null; every call on it is guarded.
     */
    public void downloadFont(final TextFontInfo fontInfo, final DownloadListener listener) {
        if (fontInfo == null || TextUtils.isEmpty(fontInfo.fontUrl)) {
            if (listener != null) {
                listener.onDownloadFailed(fontInfo);
            }

            Analytics analytics = null;
            String fontName = fontInfo == null ? "null" : String.valueOf(fontInfo.displayName);
            analytics.logEvent("FontDownloadError", "fontName", fontName);
            return;
        }

        Analytics analytics = null;
        analytics.logEvent("TextFont_Download_Event", "name", fontInfo.displayName);

        // simulated progress ticks until the download finishes
        final io.reactivex.disposables.Disposable[] disposables = new io.reactivex.disposables.Disposable[1];
        // Emits 1 through 10, the first at once and then one every 200 ms, so about 1.8 s of
        // ticks; they are produced on the io scheduler and delivered on the main thread.
        Observable.intervalRange(1L, 10, 0L, 200L, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables[0] = d;
            }

            @Override
            public void onNext(Long value) {
                if (listener != null) {
                    // Dividing by 11 keeps timer progress below 1: tick 1 gives about 0.09 and
                    // tick 10 about 0.91, leaving 1 for the success path.
                    listener.onProgress(fontInfo, value / 11f);
                }
            }

            @Override
            public void onComplete() {

            }
        });

        // The local name matches the storage object's name; for fontFileName "a.zip" the object
        // fonts/zips/a.zip is written to the font directory as a.zip.
        File localFile = new File(FontManager.getInstance().getFontDir() + "/" + fontInfo.fontFileName);

        FirebaseStorage storage = RemoteConfigManager.getInstance().getStorage();
        StorageReference islandRef = storage.getReference().child(String.format("fonts/zips/%s", fontInfo.fontFileName));
        // Added without an executor, these Task listeners run on the main thread, the same thread
        // the progress ticks are delivered on.
        islandRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                DebugLog2.logMessage("downloadFont onSuccess.");

                // addFont runs before the timer is stopped and before the listener is told, so it
                // has already happened when onDownloadSuccess is called.
                FontManager.getInstance().addFont(fontInfo);
                //  下载成功
                try {
                    // Stops any remaining ticks so no fractional progress arrives after the final
                    // 1f; the slot is cleared so it is disposed at most once.
                    if (disposables[0] != null) {
                        disposables[0].dispose();
                        disposables[0] = null;
                    }
                    if (listener != null) {
                        listener.onProgress(fontInfo, 1f);
                        listener.onDownloadSuccess(fontInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                DebugLog2.logMessage("downloadFont onFailure.");
                try {
                    // Same timer shutdown as on success, so a failed download also stops sending
                    // progress before onDownloadFailed.
                    if (disposables[0] != null) {
                        disposables[0].dispose();
                        disposables[0] = null;
                    }
                    if (listener != null) {
                        listener.onDownloadFailed(fontInfo);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Callbacks from downloadFont. Progress is a fraction from 0 to 1: values below 1 come from
     * the timer, and exactly 1 is sent just before onDownloadSuccess.
     */
    public interface DownloadListener {
        public void onDownloadSuccess(TextFontInfo fontInfo);
        public void onProgress(TextFontInfo fontInfo, float progress);
        public void onDownloadFailed(TextFontInfo fontInfo);
    }
}
