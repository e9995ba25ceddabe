// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, the pre-v20 API with
// setConfigSettings and activateFetched), which the registry does not serve. It keeps the defaults the
// app sets and answers them. A fetch reads key -> value pairs from the local JSON file named by the
// system property "remoteconfig.file" and completes, on the main thread like the real one, with those
// values; activateFetched makes them the answers. Without the property, or when the file cannot be
// read, the fetch fails as it would offline and the answers stay as they were.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    /** System property naming the JSON file of key -> value that a fetch answers with. */
    public static final String VALUES_FILE_PROPERTY = "remoteconfig.file";

    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // Developer mode only changes fetch throttling, which a local file does not have.
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public Task<Void> fetch() {
        String path = System.getProperty(VALUES_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            Log.w(TAG, "fetch: no " + VALUES_FILE_PROPERTY + " set");
            return Tasks.forException(new IOException("no remote config values: " + VALUES_FILE_PROPERTY + " is not set"));
        }
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    // Strings as they are; nested objects, arrays, numbers and booleans as their JSON text.
                    values.put(key, json.get(key).toString());
                }
            }
            synchronized (this) {
                fetched = values;
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.w(TAG, "fetch: cannot read " + path, e);
            return Tasks.forException(e);
        }
    }

    /** Returns true when there were fetched values not yet activated; they replace the active ones. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }

    /** A value that is not a boolean word falls through to the default, then to false. */
    public synchronized boolean getBoolean(String key) {
        for (String value : new String[]{active.get(key), defaults.get(key)}) {
            if (value != null) {
                if (TRUE_REGEX.matcher(value).matches()) {
                    return true;
                }
                if (FALSE_REGEX.matcher(value).matches()) {
                    return false;
                }
            }
        }
        return false;
    }

    private String getValue(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.get(key);
    }
}
