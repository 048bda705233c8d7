/*
 * Fetches a JSON config over HTTP, rotating between two endpoints, and caches three feature flags
 * in SharedPreferences. fetchAndActivate runs in the activity's lifecycle scope, checks the
 * 48-hour throttle and the stored removal flag, then reads the body on the IO dispatcher through
 * getTheJsonObject. It parses the first entry of the "gamezop" array, saves the flags and the
 * fetch time, and notifies the one registered listener. The flag getters read the stored values
 * and default to enabled before any fetch, so addListener must be called before fetchAndActivate
 * for results to arrive.
 */
package com.brarelix.saveit.utils.remote_config

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.brarelix.saveit.utils.extensions.currentTime
import com.brarelix.saveit.utils.extensions.getTimeDifferenceInHours
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.io.readText

class RemoteConfig(private val context: FragmentActivity) {

    private val urlOne = "https://config-one.example/app_updates/ss/remote_config.json"
    private val urlTwo = "https://config-two.example/config/remote_config.json"

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("appRemoteConfig", Context.MODE_PRIVATE)
    /**
     * Read once at construction and saved after each pick, so the rotation carries on across
     * instances and launches.
     */
    private var urlIndex: Int = sharedPreferences.getInt("urlIndex", 0)

    /**
     * Only one listener is kept, and a later addListener replaces it; while it is null, results
     * are dropped.
     */
    private var listener: RemoteConfigListener? = null

    private val lastFetchedTime
        get() = sharedPreferences.getLong("last_fetched_time", 0L)

    /**
     * Once this is stored as true, a due fetch skips the network and reports both flags as false.
     */
    private val isCompletelyRemoved
        get() = sharedPreferences.getBoolean("is_gamezop_completely_removed", false)

    // Fetch on first run, then at most once every 48 hours
    private val shouldFetchNow: Boolean
        get() {
            if (lastFetchedTime == 0L) return true
            else {
                // Compares against the millisecond timestamp saved after a successful fetch; for
                // example, a difference of 47 gives false and 48 gives true.
                val diff = currentTime.getTimeDifferenceInHours(lastFetchedTime)
                return diff >= 48
            }
        }

    val isGamezopTabEnabled
        get() = sharedPreferences.getBoolean("is_gamezop_tab_enabled", true)

    val isGamezopMenuEnabled
        get() = sharedPreferences.getBoolean("is_gamezop_menu_enabled", true)

    private val urls = arrayOf(urlOne, urlTwo)

    interface RemoteConfigListener {
        fun onSuccess(isTabEnabled: Boolean, isMenuEnabled: Boolean)
        fun onFailed(exception: Exception)
    }

    fun addListener(listener: RemoteConfigListener) {
        this.listener = listener
    }

    fun fetchAndActivate(): Job {
        return context.lifecycleScope.launch {
            // When no fetch is due, the job ends without calling the listener at all.
            if (shouldFetchNow) {
                if (isCompletelyRemoved) {
                    callSuccess()
                    return@launch
                }
                try {
                    val json = getTheJsonObject()
                    // An empty string means the body was empty; a failed request throws to the
                    // catch below.
                    if (json.isNotEmpty()) {
                        // A missing key, a non-boolean value or an empty array throws here and
                        // lands in the catch, so nothing is saved and the next call retries.
                        val gamezopJsonArray = JSONObject(json).getJSONArray("gamezop")
                        val jsonObject: JSONObject = gamezopJsonArray.getJSONObject(0)

                        val isGamezopDisabledCompletely = jsonObject.getBoolean("is_gamezop_completely_removed")
                        // Removal overrides the other two flags, which are then forced to false
                        // whatever the JSON says.
                        val isTabEnabledOrNot =
                            if (!isGamezopDisabledCompletely) jsonObject.getBoolean("is_gamezop_tab_enabled")
                            else false

                        val isMenuEnabledOrNot =
                            if (!isGamezopDisabledCompletely) jsonObject.getBoolean("is_gamezop_menu_enabled")
                            else false

                        // The ktx edit block applies asynchronously, but the in-memory values
                        // update at once, so the getters below already return the new flags.
                        sharedPreferences.edit {
                            putLong("last_fetched_time", System.currentTimeMillis())
                            putBoolean("is_gamezop_tab_enabled", isTabEnabledOrNot)
                            putBoolean("is_gamezop_menu_enabled", isMenuEnabledOrNot)
                            putBoolean("is_gamezop_completely_removed", isGamezopDisabledCompletely)
                        }

                        listener?.onSuccess(isGamezopTabEnabled, isGamezopMenuEnabled)
                        Log.d("StatusSaver", "RemoteConfig: Tab Enabled = $isGamezopTabEnabled, Menu Enabled = $isGamezopMenuEnabled, Disabled Completely = $isGamezopDisabledCompletely")
                    } else listener?.onFailed(Exception("Empty Response.. Network Issue maybe..."))
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onFailed(e)
                }
            }
        }
    }

    /**
     * The URL index advances before connecting, so a failed request still switches to the other
     * endpoint next time.
     */
    suspend fun getTheJsonObject(): String {
        var urlConnection: HttpURLConnection? = null
        var content = ""
        var inputStream: InputStream? = null
        withContext(Dispatchers.IO) {
            try {
                val urlUsed = getNextUrl(urls)
                // -Dremote_config.url (tests and runs) serves the config from this machine instead.
                urlConnection = URL(System.getProperty("remote_config.url", urlUsed)).openConnection() as HttpURLConnection
                urlConnection!!.connect()
                // HttpURLConnection throws here for error statuses, and that exception is rethrown
                // to fetchAndActivate.
                inputStream = urlConnection!!.inputStream
                val bufferedReader = BufferedReader(InputStreamReader(inputStream!!))
                content = bufferedReader.readText()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                // Reported once, by fetchAndActivate on the main thread.
                throw e
            } finally {
                // Closes the stream on both success and failure.
                inputStream?.close()
            }
        }
        return content
    }

    /**
     * Reports the removed state without reading the stored tab and menu values.
     */
    private fun callSuccess() {
        listener?.onSuccess(isTabEnabled = false, isMenuEnabled = false)
    }

    // Cycles through the urls, persisting the index of the next one to use
    private fun getNextUrl(array: Array<String>): String {
        // With two urls, an index of 2 wraps to 0, which returns urls[0] and saves 1.
        if (urlIndex >= array.size) urlIndex = 0
        return array[urlIndex++].also {
            sharedPreferences.edit().apply { putInt("urlIndex", urlIndex) }.apply()
        }
    }

    companion object {
        /**
         * Lets callers without an instance check the menu flag, which is treated as enabled until
         * a fetch stores false.
         */
        fun isGamezopEnabled(context: Context): Boolean {
            return context.getSharedPreferences("appRemoteConfig", Context.MODE_PRIVATE)
                .getBoolean("is_gamezop_menu_enabled", true)
        }
    }

}
