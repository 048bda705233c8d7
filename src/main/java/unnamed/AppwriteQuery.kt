/*
 * Turns an Appwrite Query into the JSON object string the API accepts.
 */
package unnamed

import io.appwrite.Query
import org.json.JSONArray
import org.json.JSONObject

object QueryFormatter {
    /** The query as the Appwrite API takes it: {"method", "attribute", "values"}, each only when set. */
    @JvmStatic
    fun format(query: Query): String = JSONObject().apply {
        put("method", query.method)
        // A null attribute or values list is left out entirely rather than written as JSON null.
        query.attribute?.let { put("attribute", it) }
        query.values?.let { put("values", JSONArray(it)) }
    }.toString()
}
