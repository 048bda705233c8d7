/* Stand-in for the Appwrite Android SDK (not served here): models.Document, a document's ID and
 * its data (all of its JSON fields, "$id" included). */
package io.appwrite.models;

import androidx.annotation.NonNull;

public final class Document<T> {
    private final String id;
    private final T data;

    public Document(@NonNull String id, @NonNull T data) {
        this.id = id;
        this.data = data;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public T getData() {
        return data;
    }
}
