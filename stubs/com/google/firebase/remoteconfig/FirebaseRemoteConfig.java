/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry
 * reachable here serves. It plays the config server: it keeps the defaults it is given, and
 * fetchAndActivate completes with no new values. A test may hand it server values with
 * setServerValues.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Values come from the server values a test handed over, then from the defaults, then from the
 * type's zero value, as Remote Config answers for an unknown key.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> serverValues = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Nothing reads the settings again, so the fetch interval has no effect here, unlike
        // Remote Config, which throttles fetches by it.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (this.defaults) {
            this.defaults.clear();
            this.defaults.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    /** Completes at once; there is no server here, so nothing new is activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** For a test: the values the server holds, active at once. They replace earlier ones. */
    public void setServerValues(Map<String, Object> values) {
        synchronized (serverValues) {
            serverValues.clear();
            serverValues.putAll(values);
        }
    }

    public boolean getBoolean(String key) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only the text "true", in any case, gives true here; Remote Config also reads 1, t, yes,
        // y and on as true, and throws for text it cannot read as a boolean.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public long getLong(String key) {
        Object value = getValue(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? Long.parseLong(value.toString()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        Object value = getValue(key);
        return value != null ? value.toString() : "";
    }

    private Object getValue(String key) {
        synchronized (serverValues) {
            if (serverValues.containsKey(key)) {
                return serverValues.get(key);
            }
        }
        synchronized (defaults) {
            return defaults.get(key);
        }
    }
}
