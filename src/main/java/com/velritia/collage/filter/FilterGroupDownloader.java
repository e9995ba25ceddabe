/*
 * Downloads a filter group's zip from Firebase Storage, passes the bytes to FilterGroupParser to
 * unpack and parse, and registers the parsed group with FilterManager before reporting through the
 * callback. downloadGroup returns at once; the outcome arrives later through the Task success or
 * failure listener. The callback may be null, in which case the result is only registered.
 */
package com.velritia.collage.filter;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velritia.collage.util.RemoteConfigManager;

/**
 * 滤镜组下载类.
 *
 */
public class FilterGroupDownloader {
	public interface FilterGroupDownloadCallback {
		void onDownloadSuccess(FilterGroup filterGroup);
		void onDownloadFailed(FilterGroup filterGroup);
	}


	private static volatile FilterGroupDownloader instance;

	public static FilterGroupDownloader getInstance() {
		if (instance == null) {
			synchronized (FilterGroupDownloader.class) {
				if (instance == null) {
					instance = new FilterGroupDownloader();
				}
			}
		}

		return instance;
	}


	public void downloadGroup(final FilterGroup group, final FilterGroupDownloadCallback callback) {
		RemoteConfigManager manager = RemoteConfigManager.getInstance();
		FirebaseStorage storage = manager.getStorage();
		StorageReference storageRef = storage.getReference();
		
		// zipUrl is used as a storage path under the bucket root, not as an HTTP URL.
		StorageReference ref = storageRef.child(group.zipUrl);
		// The limit is 1024 * 1024 * 5 = 5,242,880 bytes; a larger object makes getBytes fail,
		// which lands in onFailure.
		ref.getBytes(1024 * 1024 * 5).addOnSuccessListener(new OnSuccessListener<byte[]>() {
			@Override
			public void onSuccess(byte[] bytes) {
				try {
					FilterGroup filterGroup = FilterGroupParser.loadGroupFromCache(bytes, group);
					// A null parse result is reported through onDownloadFailed.
					if (filterGroup != null) {
						// The group is registered before the callback runs, so success handlers
						// can already find it through FilterManager.
						FilterManager.getInstance().addGroup(filterGroup);

						if (callback != null) {
							callback.onDownloadSuccess(filterGroup);
						}
					} else if (callback != null) {
						// Failure reports hand back the caller's original group, not a parsed one.
						callback.onDownloadFailed(group);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onDownloadFailed(group);
					}
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				if (callback != null) {
					callback.onDownloadFailed(group);
				}
			}
		});
	}
}
