/* Stand-in for Firebase Cloud Messaging (needs Google Play services; not used here):
 * RemoteMessage, built from the Bundle of an incoming message. The fields bundle and data are
 * public because decompiled code in the tree reads and fills them directly; getData() fills data
 * the same way (String values, without the transport keys). */
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.Map;

public final class RemoteMessage {
    @NonNull
    public final Bundle bundle;
    public ArrayMap<String, String> data;

    public RemoteMessage(@NonNull Bundle bundle) {
        this.bundle = bundle;
    }

    @NonNull
    public Map<String, String> getData() {
        if (data == null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
