/*
 * Builds sticker pack data on disk and resets shared state between tests. write lays out a temp
 * folder of tray and sticker files plus a documents.json collection, and points the
 * appwrite.endpoint system property at it. reset undoes that and clears static state that survives
 * from one test's application to the next. setOnline and idleUntil let tests control connectivity
 * and wait on work that posts back to the main looper.
 */
package com.brarelix.saveit.stickles

import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.brarelix.saveit.features.stickles.data.SticklesDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stickerdata.StickerData
import java.io.File
import java.nio.file.Files
import java.util.Base64

/** Test data: sticker packs in a local Appwrite data folder that the stand-in reads. */
object StickerPacks {
    /**
     * By default a pack has two stickers and is not premium.
     */
    class Pack(val id: String, val name: String, val stickers: Int = 2, val premium: Boolean = false)

    /** Writes the packs (tray image and sticker files beside them) and points the stand-in there. */
    fun write(vararg packs: Pack): File {
        /**
         * Each call gets a fresh temp directory, so packs from an earlier write are never mixed
         * in.
         */
        val dir = Files.createTempDirectory("appwrite").toFile()
        val files = File(dir, "files").apply { mkdirs() }
        val documents = JSONArray()
        packs.forEachIndexed { index, pack ->
            val tray = File(files, "${pack.id}-tray.png").apply { writeText("tray of ${pack.id}") }
            val stickers = (1..pack.stickers).map { n ->
                val sticker = File(files, "${pack.id}-$n.webp").apply { writeText("sticker $n of ${pack.id}") }
                // Each sticker entry is the Base64 of its file URI string, while the tray image is
                // stored as a plain URI.
                Base64.getEncoder().encodeToString(sticker.toURI().toString().toByteArray())
            }
            documents.put(
                JSONObject().put("\$id", pack.id).put("\$createdAt", "2025-01-%02dT00:00:00.000+00:00".format(index + 1))
                    .put("name", pack.name).put("tray_image", tray.toURI().toString()).put("stickers", JSONArray(stickers))
                    .put("is_animated", false).put("is_premium", pack.premium)
                    .put("view_count", 1500).put("download_count", 42)
            )
        }
        val collection = File(dir, "databases/stickles/collections/sticker_packs").apply { mkdirs() }
        File(collection, "documents.json").writeText(JSONObject().put("documents", documents).toString())
        /**
         * The endpoint is a process-wide system property, so reset must clear it, or the next test
         * would read this folder.
         */
        System.setProperty("appwrite.endpoint", dir.toURI().toString())
        return dir
    }

    /** Static state that outlives one test's application. */
    fun reset() {
        // The database is closed before the singleton is nulled, so the next test opens a new one
        // for its own application.
        SticklesDatabase.instance?.close()
        SticklesDatabase.instance = null
        // Clears StickerData's live list so that any observer starts out empty.
        StickerData.liveData.value = emptyList()
        System.clearProperty("appwrite.endpoint")
        // The view model factory keeps the first test's Application (one per process on a device).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Storage access is granted, so the screens do not hand off to the storage request.
        RuntimeEnvironment.getApplication().getSharedPreferences("persistedTreeUri", 0).edit()
            .putString("uri", "content://com.android.externalstorage.documents/tree/statuses").commit()
    }

    fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Passing null as the active network info models being offline.
        shadowOf(manager).setActiveNetworkInfo(
            if (online) ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) else null
        )
    }

    /** Runs the main looper until done() holds (background loads post back to it). */
    fun idleUntil(done: () -> Boolean) {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds, before failing with
        // "timed out". done() is checked right after each idle, so work posted during the previous
        // sleep is seen.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
