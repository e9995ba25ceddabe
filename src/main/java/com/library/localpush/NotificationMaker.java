/*
 * Builds and posts one local notification that opens PushConfig.mainClass when tapped.
 * showNotification picks a large icon from an asset, a file or the app icon. It then builds the
 * notification through a channel from API 26, or with the older builder below that, and posts it
 * under a fixed id so each new one replaces the last. The constructor stores its context in a
 * static field that the static loadBitmap also reads, so an instance must exist before loadBitmap
 * is called. Failures are printed and swallowed.
 */
package com.library.localpush;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

public class NotificationMaker {
    /**
     * Shared by all instances. Each constructor call replaces it, and loadBitmap reads whichever
     * context was stored last.
     */
    private static Context appContext;
    String TAG = "NotificationMaker";

    public NotificationMaker(Context appContext) {
        this.appContext = appContext;
    }

    public static Bitmap loadBitmap(String filePath) {
        try {
            Bitmap bmp;
            if (filePath.contains("file:///android_asset/")) {
                String path = filePath.substring("file:///android_asset/".length());
                InputStream is = appContext.getResources().getAssets().open(path);
                bmp = BitmapFactory.decodeStream(is);
            } else {
                bmp = BitmapFactory.decodeFile(filePath);
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected static Notification buildChannelNotification(Context context, PendingIntent contentIntent, String title, String msg, int iconResId,
                                                           Bitmap largeIcon, Uri soundUri) {
        // Both branches post to the channel named by the title, which showNotification creates,
        // and differ only in the sound.
        if (soundUri == null) {
            return new Notification.Builder(context).setContentTitle(title).setContentText(msg)
                    .setContentIntent(contentIntent).setSmallIcon(iconResId).setLargeIcon(largeIcon)
                    .setChannelId(title).build();
        } else {
            return new Notification.Builder(context).setContentTitle(title).setContentText(msg)
                    .setContentIntent(contentIntent).setSmallIcon(iconResId).setLargeIcon(largeIcon).setSound(soundUri)
                    .setChannelId(title).build();
        }
    }

    protected static Notification buildLegacyNotification(Context context, PendingIntent contentIntent, String title, String msg, int iconResId,
                                                          Bitmap largeIcon, Uri soundUri) {
        if (soundUri == null) {
            // getNotification is the older name of build. No channel is set here, since channels
            // exist only from API 26.
            return new Notification.Builder(context).setContentTitle(title).setContentText(msg)
                    .setContentIntent(contentIntent).setSmallIcon(iconResId).setLargeIcon(largeIcon).getNotification();
        } else {
            return new Notification.Builder(context).setContentTitle(title).setContentText(msg)
                    .setContentIntent(contentIntent).setSmallIcon(iconResId).setLargeIcon(largeIcon).setSound(soundUri).getNotification();
        }

    }

    public void showNotification(String pngFile, String title, String message, String sound) {
        try {
            Intent notificationIntent = new Intent(appContext, PushConfig.mainClass);
            // a message of the form "[asset.jpg]text" brings its own asset image
            try {
                if(message.contains(".jpg")){
                    int pos = message.indexOf(".jpg]")+5;
                    pngFile = "file:///android_asset/" + message.substring(1, pos -1);
                    message = message.substring(pos);
                    notificationIntent.putExtra("isFromNoti", true);
                }
            }catch (Exception ignored){

            }
            Bitmap iconBitmap;
            // Falls back to the app icon when no path is given or loading failed. If that drawable
            // is not a BitmapDrawable, the cast throws and the outer catch means nothing is shown.
            if (pngFile == null) {
                iconBitmap = ((BitmapDrawable) appContext.getResources().getDrawable(PushConfig.appIconRes)).getBitmap();
            } else {
                iconBitmap = loadBitmap(pngFile);
                if (iconBitmap == null) {
                    //load default icon
                    iconBitmap = ((BitmapDrawable) appContext.getResources().getDrawable(PushConfig.appIconRes)).getBitmap();
                }
            }
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationIntent.putExtra("LocalPush", true);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification overwrites the
            // extras of the earlier pending intent. From API 31 a PendingIntent must declare mutability.
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            // The title falls back to PushConfig.title before the channel is made, because the
            // title is also the channel's id and name.
            if(title == null) {
                title = PushConfig.title;
            }
            int smallIconRes = PushConfig.pushIconRes;
            Uri soundUri = null;
            if (sound != null) {
                soundUri = Uri.parse(sound);
            }
            Notification notification = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, so
                // repeated shows may call this again. At low importance the channel plays no
                // sound.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(title, title, importance);
                notificationChannel.setDescription("Collage Maker Notification");
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                notification = buildChannelNotification(appContext, contentIntent, title, message, smallIconRes,iconBitmap, soundUri);
            } else {
                notification = buildLegacyNotification(appContext, contentIntent, title, message, smallIconRes,iconBitmap, soundUri);
            }

            // Reporting happens before the flags and defaults below are added, so the reporter
            // sees the notification without them.
            PushReporter.reportNotification(notification);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // With no custom sound the default sound is requested. With a custom sound, the one
            // set on the builder is used.
            if (soundUri == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            int localPushId = 12306;
            // Cancelling and then notifying under the same fixed id removes the previous local
            // push, so only one is visible at a time.
            notificationManager.cancel(localPushId);
            notificationManager.notify(localPushId, notification);
            PushReporter.reportDisplayed(appContext);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
