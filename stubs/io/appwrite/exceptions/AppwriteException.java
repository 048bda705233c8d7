/* Stand-in for the Appwrite Android SDK (not served here): AppwriteException, thrown by the
 * stand-in Databases when the local data cannot be read or a query is not understood. */
package io.appwrite.exceptions;

import androidx.annotation.Nullable;

public class AppwriteException extends Exception {
    private final Integer code;

    public AppwriteException(@Nullable String message, @Nullable Integer code) {
        super(message);
        this.code = code;
    }

    @Nullable
    public Integer getCode() {
        return code;
    }
}
