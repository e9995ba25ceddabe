/*
 * Downloads one art style's zip from Firebase Storage and passes the bytes to
 * ArtStyleParser.attachZipData, which saves and unpacks them into the art style cache. The outcome
 * reaches the caller asynchronously through ArtStyleCallback from the task's success or failure
 * listener. Exceptions along either path are recorded in Crashlytics before the failure is
 * reported.
 */
package com.velritia.collage.artstyle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velritia.collage.model.ArtStyleInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

public class ArtStyleDownloader {
    private static ArtStyleDownloader instance;

    public static ArtStyleDownloader getInstance() {
        if (instance == null) {
            synchronized (ArtStyleDownloader.class) {
                if (instance == null) {
                    instance = new ArtStyleDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * onSuccess2 receives the styleInfo with its folderName filled in, and onFailure2 receives the
     * styleInfo as it was passed; a null callback is allowed and simply drops the result.
     */
    public interface ArtStyleCallback {
        void onSuccess2(ArtStyleInfo styleInfo);

        void onFailure2(ArtStyleInfo styleInfo);
    }

    public void downloadArtStyle(ArtStyleInfo styleInfo, ArtStyleCallback callback) {
        DebugLog2.logMessage("downloadArtStyleInfo zip = " + styleInfo.zipUrl);
        FirebaseStorage storage = RemoteConfigManager.getInstance().getStorage();
        StorageReference storageReference = storage.getReference();
        // The object is looked up under artstyles/ plus zipUrl and read fully into memory with a
        // cap of 5 MiB (5 × 1024 × 1024 = 5,242,880 bytes); a larger object fails the task and
        // ends in the failure listener.
        storageReference.child("artstyles/" + styleInfo.zipUrl)
                .getBytes(1024 * 1024 * 5)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            // attachZipData returns null for null data or styleInfo, or when
                            // saving or extraction failed; those go to onFailure2.
                            ArtStyleInfo artStyleInfo = ArtStyleParser.attachZipData(data, styleInfo);
                            if (artStyleInfo != null) {
                                if (callback != null) {
                                    callback.onSuccess2(artStyleInfo);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure2(styleInfo);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            if (callback != null) {
                                callback.onFailure2(styleInfo);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (callback != null) {
                            callback.onFailure2(styleInfo);
                        }
                    }
                });
    }
}
