/*
 * Stateless static helpers for strings, file names and numbers. They cover locale-aware
 * capitalization, a blocking HTTP GET that returns the body as one string, and extension checks
 * for audio, image and video names. Others do Base64 decoding, lenient JSON parsing, dp-to-pixel
 * conversion and short count labels. Failure handling differs per helper: some return an empty
 * string, null or a marker string, while others throw to the caller.
 */
package com.brarelix.saveit.utils.extensions;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import unnamed.Logger;

@SuppressWarnings("SpellCheckingInspection")
public final class PrimitiveKt {
    @NotNull
    public static final String capitalize(@NotNull String text) {
        if (text.length() > 0) {
            StringBuilder capitalized = new StringBuilder();
            char c = text.charAt(0);
            String capitalize;
            // Only a lowercase first char is changed; any other first char, and all of the rest of
            // the text, is kept as is, and an empty string comes back unchanged.
            if (Character.isLowerCase(c)) {
                capitalize = String.valueOf(c);
                Locale locale = Locale.getDefault();
                String upperCased = capitalize.toUpperCase(locale);
                capitalize = upperCased;
                // Uppercasing can expand one char into several, e.g. 'ß' becomes 'SS'; the first
                // is kept and the rest lowercased with Locale.ROOT, giving 'Ss', except when c
                // equals 329, where the full uppercase result stays.
                if (capitalize.length() > 1) {
                    if (c != 329) {
                        char firstCap = capitalize.charAt(0);
                        capitalize = capitalize.substring(1);
                        String lowerRest = capitalize.toLowerCase(Locale.ROOT);
                        capitalize = firstCap + lowerRest;
                    }
                } else {
                    String firstChar = String.valueOf(c);
                    upperCased = firstChar.toUpperCase(Locale.ROOT);
                    // If the default-locale result equals the ROOT uppercase, the title-case form
                    // of c is used, so 'a' gives 'A'; a Turkish default locale turns 'i' into 'İ',
                    // which differs from ROOT 'I' and is kept.
                    if (capitalize.contentEquals(upperCased)) {
                        capitalize = String.valueOf(Character.toTitleCase(c));
                    }
                }
            } else {
                capitalize = String.valueOf(c);
            }

            capitalized.append(capitalize);
            String rest = text.substring(1);
            capitalized.append(rest);
            return capitalized.toString();
        } else {
            return text;
        }
    }

    @NotNull
    public static final String fetchUrlContent(@NotNull String urlString) {
        StringBuilder buffer = new StringBuilder();
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            // The cast throws ClassCastException for non-HTTP schemes; like every other failure
            // here it ends in the catch block.
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            // Throws for HTTP error statuses (400 and above), so such responses also end in the
            // catch block.
            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            buffer = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(bufferedInputStream)
            )) {
                String line;
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators; bytes are decoded with the platform default charset.
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            // Errors are only logged; the result is whatever had already been appended, an empty
            // string if the failure came before reading.
            Logger.log(exception.getMessage());
            buffer.append("");
        }
        return buffer.toString();
    }

    @NotNull
    public static final String capitalizeFirstChar(@NotNull String text) {
        if (text.length() == 0) {
            throw new NoSuchElementException("Char sequence is empty.");
        } else {
            char firstChar = text.charAt(0);
            // Returns only the first char, capitalized, not the whole text: 'hello' gives 'H'.
            return capitalize(String.valueOf(firstChar));
        }
    }

    public static final boolean isAudioFileName(@NotNull String fileName) {
        // Lowercasing with Locale.ROOT makes the check case-insensitive, so 'SONG.MP3' matches.
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        return StringsKt.endsWith(lowerName, ".mp3", false)
                || StringsKt.endsWith(lowerName, ".opus", false)
                || StringsKt.endsWith(lowerName, ".ogg", false)
                || StringsKt.endsWith(lowerName, ".wav", false);
    }

    public static final boolean isImageFileName(@NotNull String fileName) {
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        return StringsKt.endsWith(lowerName, ".jpg", false)
                || StringsKt.endsWith(lowerName, ".jpeg", false)
                || StringsKt.endsWith(lowerName, ".gif", false)
                || StringsKt.endsWith(lowerName, ".png", false)
                || StringsKt.endsWith(lowerName, ".webp", false);
    }

    /**
     * Extract the message either as base64 or raw string
     * */
    @Keep
    @NotNull
    public static final String extractWithCipher(
            @NotNull String message, boolean isJKUsers
    ) {
        if (isJKUsers) {
            try {
                // Malformed input raises IllegalArgumentException, which is turned into the marker
                // string instead of being thrown; decoded bytes are read as UTF-8.
                byte[] data = Base64.decode(message, Base64.NO_WRAP);
                return StringsKt.decodeToString(data);
            } catch (Exception exception) {
                return "BAD-BASE64";
            }
        } else return message;
    }

    public static final boolean isVideoFileName(@NotNull String fileName) {
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        return StringsKt.endsWith(lowerName, ".mp4", false)
                || StringsKt.endsWith(lowerName, ".avi", false)
                || StringsKt.endsWith(lowerName, ".mkv", false)
                || StringsKt.endsWith(lowerName, ".3gp", false);
    }

    @Nullable
    public static final JSONObject parseJsonObject(@NotNull String json) {
        JSONObject jsonObject;
        if (json.length() == 0) {
            jsonObject = null;
        } else {
            try {
                // Throws when the text is not a JSON object, e.g. an array or malformed input,
                // which maps to null like the empty case.
                jsonObject = new JSONObject(json);
            } catch (Exception exception) {
                jsonObject = null;
            }
        }

        return jsonObject;
    }

    public static final int dpToPx(int dp, @NotNull Context context) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: 3 dp at density 1.5 is 4.5 and becomes 4.
        return (int)px;
    }

    public static final String decodeBase64(String base64EncodedString) {
        // Unlike extractWithCipher, malformed input is not caught here, so the
        // IllegalArgumentException reaches the caller.
        byte[] decodedBytes = Base64.decode(base64EncodedString, Base64.NO_WRAP);
        return new String(decodedBytes, Charsets.UTF_8);
    }

    public static final @NotNull String formatCount(int count) {
        if (count < 1000) return String.valueOf(count);

        // exp is the power of 1000 at or below count: 1500 gives a log ratio near 1.06, so exp is
        // 1, 1500/1000 is 1.5 and the label is '1.5K+'; 2,500,000 gives exp 2 and '2.5M+'. Counts
        // under 1000, including negatives, were returned as plain digits above.
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format(
                Locale.getDefault(), "%.1f%c+",
                count / Math.pow(1000, exp), "KMGTPE".charAt(exp-1)
        );
    }

}
