/*
 * Drives a flexible in-app update that is tied to one AppCompatActivity. init registers an
 * activity-result launcher, creates the manager and queries the update info. When the query
 * succeeds, it registers an install listener if an update is available or already in progress,
 * then calls showUpdateDialog. showUpdateDialog acts at most once per init and only while the
 * activity is in the foreground, which onPause and onResume track; it either starts the flow or
 * installs a package that is already downloaded. Result callbacks and the listener's final install
 * states log events and call release. release drops the launcher, activity, manager and info.
 */
package com.vellaria.ad.util;

import android.app.Activity;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.vellaria.ad.manager.AdLogger;
import com.velritia.collagemaker.Labels;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * app store 更新工具
 */
public class AppUpdateHelper {

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static AppUpdateHelper appUpdateUtils;

    private ActivityResultLauncher<IntentSenderRequest> activityResultLauncher;

    private AppUpdateManager appUpdateManager;
    private AppUpdateInfo appUpdateInfo;
    /**
     * Reset by init and set before the availability is examined, so each init gets at most one
     * attempt to show the flow.
     */
    private boolean hasShowUpdateView = false;
    /**
     * Starts false, so before the first onPause the activity is treated as being in the
     * foreground.
     */
    private boolean isActivityPause;

    private AppCompatActivity mAppCompatActivity;

    AppUpdateHelper() {
    }

    public static AppUpdateHelper getInstance() {
        if (appUpdateUtils == null) {
            synchronized (AppUpdateHelper.class) {
                if (appUpdateUtils == null)
                    appUpdateUtils = new AppUpdateHelper();
            }
        }
        return appUpdateUtils;
    }

    private void release() {
        if (activityResultLauncher != null) {
            activityResultLauncher.unregister();
            activityResultLauncher = null;
        }
        mAppCompatActivity = null;
        appUpdateManager = null;
        appUpdateInfo = null;
    }

    private void showUpdateDialog() {
        // Can be reached both from the query's success listener and from onResume; whichever meets
        // all the conditions first makes the single attempt.
        if (hasShowUpdateView) {
            return;
        }
        //在前台才显示
        if (isActivityPause) {
            return;
        }
        // Null after release or before the query has succeeded; onResume may call this method in
        // either state.
        if (appUpdateInfo == null || appUpdateManager == null) {
            return;
        }
        // Marked before the branches below, so a finishing activity or an unavailable update also
        // uses up this init's attempt.
        hasShowUpdateView = true;

        int updateAvailability = appUpdateInfo.updateAvailability();

        if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
            // The flow needs a live activity to show on; while it is finishing or destroyed,
            // nothing is started.
            if (mAppCompatActivity.isFinishing() || mAppCompatActivity.isDestroyed()) {
                return;
            }
            // 当前版本可更新
            // Request the update.
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                // The launcher is null once release has run; without it the flow cannot deliver
                // its result.
                if (activityResultLauncher != null) {
                    try {
                        AppUpdateOptions updateOptions = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build();
                        // A true result means the update dialog was launched, and only that case
                        // is logged.
                        boolean result = appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                activityResultLauncher,
                                updateOptions);

                        if (result) {
                            AdLogger.logEvent(Labels.decode("", ""));
                        }
                    } catch (Exception e) {
                        // After this unregister the launcher's result callback no longer fires, so
                        // release is not reached from it.
                        activityResultLauncher.unregister();
                    }
                }
            }
        } else if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // If an in-app update is already running, resume the update.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {// 检查是否已经有更新包下载到了本地

                // An update started earlier has already finished downloading, so it is installed
                // directly without showing the flow again.
                appUpdateManager.completeUpdate();
            }
        } else {
            // Any other availability, such as no update, drops the activity and manager so the
            // helper keeps no reference to them.
            release();
        }
    }

    /**
     * Must run while the activity can still register for results; AndroidX rejects
     * registerForActivityResult once the activity has reached STARTED.
     */
    public void init(AppCompatActivity appCompatActivity) {
        hasShowUpdateView = false;
        mAppCompatActivity = appCompatActivity;
        //注册activity result
        activityResultLauncher = appCompatActivity.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {

            // Accepting the flexible update lets the download run in the background; the install
            // listener handles it from here, so nothing is released.
            if (result.getResultCode() == Activity.RESULT_OK) {
                //更新成功点击
                AdLogger.logEvent(Labels.decode("", ""));
            } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                // Declining the update ends this cycle, so everything is released.
                AdLogger.logEvent(Labels.decode("", ""));
                release();
            } else {
                //更新失败点击
                AdLogger.logEvent(Labels.decode("", ""), Labels.decode("", ""), String.valueOf(result.getResultCode()));
                // Any other result code is logged with its value before the helper releases
                // everything.
                release();
            }
        });
        // 创建 appUpdateManager
        appUpdateManager = AppUpdateManagerFactory.create(appCompatActivity);

        // 这个对象包含 appstore 可用的更新、更新优先级和它们是否符合我们的配置，是否要开始更新
        // 检测结果
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo1 -> {

            //存储Info
            this.appUpdateInfo = appUpdateInfo1;
            // The info is stored before the check so that showUpdateDialog, called at the end, can
            // read it.
            int updateAvailability = appUpdateInfo1.updateAvailability();

            //检查何时更新可用
            if (appUpdateManager != null && (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE
                    || updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {
                // 创建一个监听器 以便请求一个灵活的更新
                InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(@NonNull InstallState installState) {
                        // A DOWNLOADED status installs the package. INSTALLED, FAILED and CANCELED
                        // each end the cycle.
                        int installState1 = installState.installStatus();
                        // release may already have cleared the manager through the result
                        // callback, hence the null check.
                        if (appUpdateManager != null && installState1 == InstallStatus.DOWNLOADED) {
                            appUpdateManager.completeUpdate();
                        }
                        if (installState1 == InstallStatus.INSTALLED || installState1 == InstallStatus.FAILED || installState1 == InstallStatus.CANCELED) {
                            AdLogger.logEvent(Labels.decode("", ""), Labels.decode("", ""), String.valueOf(installState1));
                            // The listener unregisters itself before release, because release
                            // nulls the manager it would need to do so.
                            if (appUpdateManager != null)
                                appUpdateManager.unregisterListener(this);
                            release();
                        }
                    }
                };
                // 注册到更新器
                appUpdateManager.registerListener(listener);
            }

            // Called for every availability, so a no-update result reaches the release branch in
            // showUpdateDialog.
            showUpdateDialog();

        });
    }


    /**
     * While this flag is set, showUpdateDialog returns early and the attempt flag stays unused.
     */
    public void onPause() {
        isActivityPause = true;
    }

    /**
     * Retries the attempt that was skipped if the update info arrived while the activity was
     * paused.
     */
    public void onResume() {
        isActivityPause = false;
        showUpdateDialog();
    }
}
