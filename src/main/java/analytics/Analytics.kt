/*
 * Logs one event with a single string parameter. It does nothing while AnalyticsHolder has no
 * analytics instance.
 */
package analytics

import android.os.Bundle
import unnamed.AnalyticsHolder

object Analytics {
    fun logEvent(name: String, key: String, value: String) {
        AnalyticsHolder.analytics?.logEvent(name, Bundle().apply { putString(key, value) })
    }
}
