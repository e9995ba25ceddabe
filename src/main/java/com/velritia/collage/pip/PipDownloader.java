/*
 * Downloads one picture-in-picture resource archive from Firebase Storage using the path in
 * zipUrl. The bytes are parsed through PipInfoParser, the result is registered with
 * PipResourceManager, and the outcome is reported through the callback. A null parse result, an
 * exception while parsing and a storage failure each end in onDownloadFailed with the original
 * request object; only success passes the newly parsed object. Callbacks run from the Task
 * listeners, not on the calling thread.
 */
package com.velritia.collage.pip;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.StorageReference;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

public class PipDownloader {

    private static PipDownloader instance;

    public static PipDownloader getInstance() {
        if (instance == null) {
            synchronized (PipDownloader.class) {
                if (instance == null) {
                    instance = new PipDownloader();
                }
            }
        }
        return instance;
    }

    public void downloadPipResource(PIPResInfo resInfo, DownloadCallback callback) {
        DebugLog2.logMessage("downloadPipInfo zip = " + resInfo.zipUrl);


        // zipUrl is treated as a path below the storage root reference, not as a full URL.
        StorageReference downloadRef = RemoteConfigManager.getInstance().getStorage().getReference().child(resInfo.zipUrl);
        // getBytes fails the task when the file exceeds the 5 MB limit, which sends it to the
        // failure listener below.
        downloadRef.getBytes(5 * 1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    PIPResInfo pipResInfo = PipInfoParser.parseBytes(bytes, resInfo);
                    if (pipResInfo != null) {
                        // Registered before the callback fires, so the callback already finds the
                        // new entry in the manager's list.
                        PipResourceManager.getInstance().addDownloaded(pipResInfo);
                        if (callback != null) {
                            callback.onDownloadSuccess(pipResInfo);
                        }
                    } else {
                        if (callback != null) {
                            callback.onDownloadFailed(resInfo);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    // Parsing exceptions are reported to Crashlytics and then surface to the
                    // caller only as a failed download.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (callback != null) {
                        callback.onDownloadFailed(resInfo);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Storage errors are recorded too; the caller gets back the same resInfo it passed
                // in.
                FirebaseCrashlytics.getInstance().recordException(e);
                if (callback != null) {
                    callback.onDownloadFailed(resInfo);
                }
            }
        });
    }

    /**
     * Exactly one of the two methods is called per download; the callback may be null, in which
     * case results are only registered.
     */
    public interface DownloadCallback {
        void onDownloadSuccess(PIPResInfo info);

        void onDownloadFailed(PIPResInfo info);
    }
}
