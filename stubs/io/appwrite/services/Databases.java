/* Stand-in for the Appwrite Android SDK (io.appwrite:sdk-for-android, not served here):
 * Databases.listDocuments on local data. The endpoint (system property "appwrite.endpoint" if
 * set, else the Client's) names where a collection's documents are:
 *   file:/some/dir            -> /some/dir/databases/<databaseId>/collections/<collectionId>/documents.json
 *   http(s)://127.0.0.1:port/v1 (or localhost) -> GET <endpoint>/databases/<databaseId>/collections/<collectionId>/documents
 * Both hold the REST answer's shape: {"documents": [{"$id": "...", ...attributes}, ...]} (a "total"
 * there is ignored). Any other endpoint is not reached: AppwriteException. The queries (JSON strings
 * {"method","attribute","values"}) are applied here: equal, notEqual, lessThan, lessThanEqual,
 * greaterThan, greaterThanEqual, orderAsc, orderDesc, limit (default 25) and offset.
 * The call blocks; call it off the main thread. */
package io.appwrite.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.appwrite.Client;
import io.appwrite.exceptions.AppwriteException;
import io.appwrite.models.Document;
import io.appwrite.models.DocumentList;

/**
 * listDocuments loads the whole collection through read and turns it into maps with toMap, then
 * filters it with matchesAll, sorts it and cuts out the page, all in this process. In the Appwrite
 * Android SDK, listDocuments is a Kotlin suspend function, so Java callers there pass a callback
 * instead of taking a return value.
 */
public final class Databases {
    private final Client client;

    public Databases(@NonNull Client client) {
        this.client = client;
    }

    @NonNull
    public DocumentList<Map<String, Object>> listDocuments(@NonNull String databaseId, @NonNull String collectionId,
                                                           @Nullable List<String> queries) throws AppwriteException {
        List<Map<String, Object>> all = new ArrayList<>();
        try {
            JSONArray documents = new JSONObject(read(databaseId, collectionId)).getJSONArray("documents");
            for (int i = 0; i < documents.length(); i++) all.add(toMap(documents.getJSONObject(i)));
        } catch (JSONException e) {
            throw new AppwriteException("Invalid documents JSON: " + e.getMessage(), 500);
        }

        List<Map<String, Object>> matched = new ArrayList<>();
        Comparator<Map<String, Object>> order = null;
        int limit = 25;
        int offset = 0;
        List<JSONObject> filters = new ArrayList<>();
        for (String text : queries == null ? new ArrayList<String>() : queries) {
            JSONObject query;
            try {
                query = new JSONObject(text);
            } catch (JSONException e) {
                throw new AppwriteException("Invalid query: " + text, 400);
            }
            String method = query.optString("method");
            String attribute = query.optString("attribute");
            switch (method) {
                case "limit":
                    limit = firstValue(query).intValue();
                    break;
                case "offset":
                    offset = firstValue(query).intValue();
                    break;
                case "orderAsc":
                case "orderDesc":
                    Comparator<Map<String, Object>> next = (a, b) -> compare(a.get(attribute), b.get(attribute));
                    if (method.equals("orderDesc")) next = next.reversed();
                    order = order == null ? next : order.thenComparing(next);
                    break;
                case "equal":
                case "notEqual":
                case "lessThan":
                case "lessThanEqual":
                case "greaterThan":
                case "greaterThanEqual":
                    filters.add(query);
                    break;
                default:
                    // The Appwrite server also accepts query methods that this switch lacks, such
                    // as search, isNull, between, select and cursor paging. Here those fail with
                    // code 400 instead of being applied.
                    throw new AppwriteException("Query method not supported by the stand-in: " + method, 400);
            }
        }
        for (Map<String, Object> document : all) {
            if (matchesAll(document, filters)) matched.add(document);
        }
        if (order != null) matched.sort(order);

        List<Document<Map<String, Object>>> page = new ArrayList<>();
        for (int i = offset; i < matched.size() && page.size() < limit; i++) {
            Map<String, Object> data = matched.get(i);
            page.add(new Document<>(String.valueOf(data.get("$id")), data));
        }
        return new DocumentList<>(matched.size(), page);
    }

    private String read(String databaseId, String collectionId) throws AppwriteException {
        String endpoint = System.getProperty("appwrite.endpoint", client.getEndPoint());
        String path = "/databases/" + databaseId + "/collections/" + collectionId + "/documents";
        try {
            URI uri = URI.create(endpoint);
            if ("file".equals(uri.getScheme())) {
                File file = new File(new File(uri), path + ".json");
                if (!file.isFile()) throw new AppwriteException("Collection with the requested ID could not be found: " + file, 404);
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            String host = uri.getHost();
            boolean local = "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
            if (!local || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                throw new AppwriteException("The Appwrite stand-in reads only file: or local http endpoints, not " + endpoint, 0);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.replaceAll("/+$", "") + path).openConnection();
            try {
                int status = connection.getResponseCode();
                if (status / 100 != 2) throw new AppwriteException("HTTP " + status + " from " + connection.getURL(), status);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    return out.toString("UTF-8");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new AppwriteException(e.toString(), 0);
        }
    }

    private static Number firstValue(JSONObject query) throws AppwriteException {
        JSONArray values = query.optJSONArray("values");
        Object value = values == null ? null : values.opt(0);
        if (!(value instanceof Number)) throw new AppwriteException("Invalid query: " + query, 400);
        return (Number) value;
    }

    private static boolean matchesAll(Map<String, Object> document, List<JSONObject> filters) {
        for (JSONObject filter : filters) {
            String method = filter.optString("method");
            Object actual = document.get(filter.optString("attribute"));
            List<Object> values = toList(filter.optJSONArray("values"));
            // Any of the values may match; notEqual holds only when the attribute differs from all.
            boolean match = method.equals("notEqual")
                    ? values.stream().noneMatch(value -> same(actual, value))
                    : values.stream().anyMatch(value -> matches(method, actual, value));
            if (!match) return false;
        }
        return true;
    }

    private static boolean matches(String method, Object actual, Object value) {
        switch (method) {
            case "equal":
                if (actual instanceof List) return ((List<?>) actual).stream().anyMatch(item -> same(item, value));
                return same(actual, value);
            case "lessThan":
                return actual != null && compare(actual, value) < 0;
            case "lessThanEqual":
                return actual != null && compare(actual, value) <= 0;
            case "greaterThan":
                return actual != null && compare(actual, value) > 0;
            case "greaterThanEqual":
                return actual != null && compare(actual, value) >= 0;
            default:
                return false;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** Numbers by value, anything else by its text; a missing value comes first. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(object.opt(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) list.add(toJava(array.opt(i)));
        return list;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        return value == JSONObject.NULL ? null : value;
    }
}
