/* Stand-in for Firebase Remote Config (not served here): values come from the defaults
 * set in memory (setDefaultsAsync with a defaults XML of <entry><key/><value/></entry>);
 * fetchAndActivate never goes to the network and activates nothing. getString answers first a
 * value the run sets as the system property "remoteconfig.<key>" (what the console would hold). */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads the defaults XML resource of the running application. */
    @NonNull
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlResourceParser.END_TAG && "entry".equals(parser.getName()) && key != null) {
                    read.put(key, value == null ? "" : value);
                }
            }
        } catch (Exception e) {
            // This stub throws at once when the resource cannot be read, while Firebase logs the
            // parse error and keeps the defaults it read before the error.
            throw new IllegalArgumentException("Cannot read remote config defaults XML " + resourceId, e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** Nothing is fetched here, so nothing new is activated: the result is false. */
    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public boolean getBoolean(@NonNull String key) {
        String value;
        synchronized (defaults) {
            value = defaults.get(key);
        }
        return value != null && value.toLowerCase(Locale.ROOT).matches("1|true|t|yes|y|on");
    }

    /** As Firebase, "" for a key that has no value. */
    @NonNull
    public String getString(@NonNull String key) {
        String value = System.getProperty("remoteconfig." + key);
        if (value != null) return value;
        synchronized (defaults) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }
}
