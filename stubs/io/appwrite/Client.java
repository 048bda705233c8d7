/* Stand-in for the Appwrite Android SDK (io.appwrite:sdk-for-android, not served here): Client.
 * It only keeps the endpoint; the stand-in Databases reads documents from local data named by it
 * (or by the system property "appwrite.endpoint", which takes precedence): a "file:" directory or
 * an http(s) server on 127.0.0.1/localhost. Nothing else is reached. */
package io.appwrite;

import android.content.Context;

import androidx.annotation.NonNull;

public final class Client {
    private String endPoint = "https://cloud.appwrite.io/v1";

    public Client(@NonNull Context context) {
    }

    @NonNull
    public Client setEndpoint(@NonNull String endpoint) {
        endPoint = endpoint;
        return this;
    }

    /** The project ID does not matter for local data. */
    @NonNull
    public Client setProject(@NonNull String projectId) {
        return this;
    }

    @NonNull
    public String getEndPoint() {
        return endPoint;
    }
}
