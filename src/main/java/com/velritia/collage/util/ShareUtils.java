package com.velritia.collage.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.velritia.collagemaker.R;

import java.io.File;

/**
 * Share intents: text through the system chooser (inviting friends to the app), and a saved
 * picture through the chooser or straight to Instagram or Facebook.
 */
public class ShareUtils {
    private static final String TAG = "ShareUtils";

    static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /** The same provider PhotoFileUtils uses for the saved pictures. */
    static final String FILE_PROVIDER_AUTHORITY = "com.velritia.collagemaker.fileprovider";

    /**
     * Result of a direct share: isSuccess when the target app was opened, cancelled when the
     * user backed out before that.
     */
    public interface ShareCallback {
        void onShareResult(boolean isSuccess, boolean cancelled);
    }

    public static void shareText(Activity activity, String text) {
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(activity, intent);
    }

    /** Offers the picture to every app that takes an image. */
    public static void shareMore(Context context, Uri image) {
        if (context == null || image == null) return;
        startChooser(context, imageIntent(context, image, null));
    }

    public static void shareToInstagram(Context context, Uri image, String text, ShareCallback callback) {
        shareToApp(context, image, text, INSTAGRAM_PACKAGE, callback);
    }

    public static void shareToFacebook(Context context, Uri image, String text, ShareCallback callback) {
        shareToApp(context, image, text, FACEBOOK_PACKAGE, callback);
    }

    /**
     * Opens the share screen of one app. When it is not installed the callback gets isSuccess
     * false.
     */
    private static void shareToApp(Context context, Uri image, String text, String packageName, ShareCallback callback) {
        boolean opened = false;
        if (context != null && image != null) {
            Intent intent = imageIntent(context, image, text);
            intent.setPackage(packageName);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                opened = true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, packageName + " is not installed");
            }
        }
        if (callback != null) {
            callback.onShareResult(opened, false);
        }
    }

    private static Intent imageIntent(Context context, Uri image, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, toShareUri(context, image));
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * From Android 7 other apps may not read file:// uris, so a file is handed over as a content
     * uri of the app's FileProvider. Other uris, and files outside the provider's paths, stay as
     * they are.
     */
    static Uri toShareUri(Context context, Uri uri) {
        if (!"file".equals(uri.getScheme()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return uri;
        }
        try {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(uri.getPath()));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "no FileProvider path for " + uri);
            return uri;
        }
    }

    private static void startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_chooser_title));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app to share with");
        }
    }
}
