/* Stand-in for the Appwrite Android SDK (not served here): models.DocumentList, the documents of
 * one page and the total number of documents that matched the filters. */
package io.appwrite.models;

import androidx.annotation.NonNull;

import java.util.List;

public final class DocumentList<T> {
    private final long total;
    private final List<Document<T>> documents;

    public DocumentList(long total, @NonNull List<Document<T>> documents) {
        this.total = total;
        this.documents = documents;
    }

    public long getTotal() {
        return total;
    }

    @NonNull
    public List<Document<T>> getDocuments() {
        return documents;
    }
}
