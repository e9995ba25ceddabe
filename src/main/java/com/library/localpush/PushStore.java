package com.library.localpush;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the next local push in a JSON file under the app's files folder, at the path
 * BGService.getPushFilePath() names. init copies the bundled asset of the same path there the
 * first time, due "time" minutes later; clearRecord marks it shown, so it is shown once.
 * File: {"message": ..., "title", "icon", "sound" (optional), "time": minutes,
 * "datetime": "yyyy-MM-dd HH:mm:ss" (when it is due), "shown": false}.
 */
public class PushStore {
    private static final String DEFAULT_TIME = "1440";

    /**
     * Stores the bundled push the first time, then starts the background check for it.
     */
    public static void init(Context context) {
        try {
            String path = BGService.getPushFilePath();
            File file = getFile(context, path);
            if (!file.exists()) {
                JSONObject json = readAsset(context, path);
                long minutes = Long.parseLong(JsonUtil.getStringWithDefault(json, "time", getDefaultTime()));
                Date due = new Date(System.currentTimeMillis() + minutes * 60 * 1000);
                json.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(due));
                json.put("shown", false);
                write(file, json);
            }
            BGService.startBGService(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored, the push was already shown or its datetime can't be read.
     */
    public static PushRecord getRecord(Context context, String filePath) {
        JSONObject json = JsonUtil.readJsonFile(getFile(context, filePath).getAbsolutePath());
        if (json == null || JsonUtil.getBoolean(json, "shown")) {
            return null;
        }
        String datetime = JsonUtil.getStringWithDefault(json, "datetime", null);
        if (!new TimeUtil().parseDateTime(datetime)) {
            return null;
        }
        PushRecord record = new PushRecord();
        record.title = JsonUtil.getStringWithDefault(json, "title", null);
        record.message = JsonUtil.getStringWithDefault(json, "message", null);
        record.icon = JsonUtil.getStringWithDefault(json, "icon", null);
        record.sound = JsonUtil.getStringWithDefault(json, "sound", null);
        record.minutes = (int) new TimeUtil().minutesUntil(datetime);
        return record;
    }

    /**
     * Marks the stored push as shown.
     */
    public static void clearRecord(Context context) {
        try {
            File file = getFile(context, BGService.getPushFilePath());
            JSONObject json = JsonUtil.readJsonFile(file.getAbsolutePath());
            if (json != null) {
                json.put("shown", true);
                write(file, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Minutes until a push is due when a push request gives no time.
     */
    public static String getDefaultTime() {
        return DEFAULT_TIME;
    }

    /**
     * The message of the stored push, or of the bundled one before init; null if neither reads.
     */
    public static String getPushText(Context context) {
        String path = BGService.getPushFilePath();
        JSONObject json = JsonUtil.readJsonFile(getFile(context, path).getAbsolutePath());
        if (json == null) {
            try {
                json = readAsset(context, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return JsonUtil.getStringWithDefault(json, "message", null);
    }

    private static File getFile(Context context, String filePath) {
        return new File(context.getFilesDir(), filePath);
    }

    private static JSONObject readAsset(Context context, String path) throws Exception {
        InputStream is = context.getAssets().open(path);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) != -1;) {
                buffer.write(b, 0, n);
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            is.close();
        }
    }

    private static void write(File file, JSONObject json) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(json.toString().getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }
}
