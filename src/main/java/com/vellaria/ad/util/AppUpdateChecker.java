/*
 * Wraps the Play Core in-app update API in one process-wide instance that runs a flexible update.
 * checkAppUpdate creates the manager and caches the AppUpdateInfo asynchronously.
 * getNewestVersionCode reads that cache, and startAppUpdateFlow and startInstallIfDownloaded
 * consume it, so they only act after the query's success listener has run. The shared install
 * listener installs once the download finishes. On an installed, canceled or failed status it
 * unregisters itself and drops both manager and info, so the next cycle has to begin again with
 * checkAppUpdate.
 */
package com.vellaria.ad.util;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.velritia.collagemaker.Labels;

public class AppUpdateChecker {

    private static final String TAG = Labels.decode("", "");

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AppUpdateChecker singleton = null;

    private AppUpdateManager mUpdateManager;
    private AppUpdateInfo mUpdateInfo;

    public static AppUpdateChecker getInstance() {
        if (null == singleton) {
            synchronized (AppUpdateChecker.class) {
                if (null == singleton) {
                    singleton = new AppUpdateChecker();
                }
            }
        }
        return singleton;
    }

    /**
     * One listener object is shared by both start methods, which is what lets release unregister
     * it again by reference.
     */
    private final InstallStateUpdatedListener installListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(@NonNull InstallState installState) {
            // After release the manager is null, so any status that arrives later is ignored.
            if (mUpdateManager == null) {
                return;
            }

            switch (installState.installStatus()) {
                case InstallStatus.DOWNLOADED: {
                    // 下载完成，开始后台安装
                    mUpdateManager.completeUpdate();

                }
                break;
                case InstallStatus.INSTALLED:
                case InstallStatus.CANCELED:
                case InstallStatus.FAILED: {
                    // 释放资源
                    release();
                }
                break;
            }
        }
    };

    /**
     * Clears both cached objects, so getNewestVersionCode returns -1 and both start methods return
     * false until checkAppUpdate runs again.
     */
    private void release() {
        if (mUpdateManager != null) {
            mUpdateManager.unregisterListener(installListener);
        }
        mUpdateManager = null;
        mUpdateInfo = null;
    }

    /**
     * The manager is reused across calls. Info is only replaced when the query succeeds, so until
     * the listener fires the previous value, or null, stays cached.
     */
    public void checkAppUpdate(Context context) {
        if (mUpdateManager == null) {
            mUpdateManager = AppUpdateManagerFactory.create(context);
        }
        mUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    mUpdateInfo = appUpdateInfo;
                });
    }

    /**
     * Returns -1 before any query has succeeded, and also after the cached info was consumed or
     * released.
     */
    public int getNewestVersionCode() {
        if(mUpdateInfo != null){
            return mUpdateInfo.availableVersionCode();
        }
        return -1;
    }

    /**
     * Returns false when nothing is cached, when no update is available or when the flexible type
     * is not allowed. The listener is registered before the flow starts so the download's statuses
     * are not missed.
     */
    public boolean startAppUpdateFlow(ActivityResultLauncher<IntentSenderRequest> activityResultLauncher) {
        if (mUpdateManager != null && mUpdateInfo != null) {
            if (mUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                return false;
            }
            AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build();
            if (!mUpdateInfo.isUpdateTypeAllowed(options)) {
                return false;
            }

            // 先绑定监听器，下载 apk，然后安装
            mUpdateManager.registerListener(installListener);
            AppUpdateInfo usefulInfo = mUpdateInfo;
            // The info is consumed here, so a second call without a new checkAppUpdate returns
            // false instead of starting the same flow twice.
            mUpdateInfo = null;

            try {
                return mUpdateManager.startUpdateFlowForResult(usefulInfo, activityResultLauncher, options);

            } catch (Exception e) {
                // When starting the flow throws, the listener is unregistered and false is
                // returned; the info stays cleared.
                e.printStackTrace();
                // 启动 UpdateFlow 失败，释放监听器
                mUpdateManager.unregisterListener(installListener);
            }
        }
        return false;
    }

    /**
     * 如果下载完成，手动执行安装
     *
     * @return true 执行安装；否则，返回false
     */
    public boolean startInstallIfDownloaded() {
        // installStatus reflects the moment of the last query. The listener is registered so that
        // an INSTALLED or FAILED status afterwards leads to release.
        if (mUpdateManager != null && mUpdateInfo != null) {
            if (mUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                mUpdateManager.registerListener(installListener);
                mUpdateManager.completeUpdate();
                mUpdateInfo = null;
                return true;
            }
        }
        return false;
    }
}
