/*
 * Models the sticker catalogue and keeps a local copy of it. Packs arrive as Appwrite documents,
 * and QStickerPack.from turns each one into a pack. StickersRepository writes the packs into two
 * tables, raw_sticker_items and content_stats, storing each sticker list as JSON text through
 * StickleTypeConverter. Reads join the two tables back into packs, newest first. The database
 * instance is shared through SticklesDatabase's static field and lock.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import androidx.room.Room
import androidx.room.TypeConverter
import com.brarelix.saveit.app.BaseApp
import com.brarelix.saveit.features.stickles.data.SticklesDatabase
import io.appwrite.Client
import io.appwrite.models.Document
import io.appwrite.services.Databases
import org.json.JSONArray
import java.io.Serializable

/** A sticker pack of the catalogue, as the backend lists it; its sticker items are Base64 URLs. */
class QStickerPack(
    val identifier: String,
    val name: String,
    private val trayImage: String,
    val stickers: Stickers,
    val isAnimated: Boolean,
    val isPremium: Boolean,
    val viewCount: Int,
    val downloadCount: Int,
    val createdAt: String,
) : Serializable {
    /** Set once the tray image and every sticker were saved into the app's files. */
    var isDownloaded = false

    fun trayImageUrl() = trayImage

    class Stickers(val items: List<String>) : Serializable

    companion object {
        /**
         * Missing fields fall back to defaults. An absent name or tray_image becomes the text
         * "null" through toString, and a stickers value that is not a list becomes an empty list.
         * A flag is true only for a real Boolean true, each count defaults to 0, and createdAt
         * defaults to empty.
         */
        fun from(document: Document<Map<String, Any>>) = document.data.let {
            QStickerPack(
                document.id, it["name"].toString(), it["tray_image"].toString(),
                Stickers(ArrayList((it["stickers"] as? List<*>).orEmpty().map(Any?::toString))),
                it["is_animated"] == true, it["is_premium"] == true,
                (it["view_count"] as? Number)?.toInt() ?: 0, (it["download_count"] as? Number)?.toInt() ?: 0,
                it["\$createdAt"]?.toString().orEmpty()
            )
        }
    }
}

/** The pack the detail screen is adding to WhatsApp: the files it saved for it. */
class SaveItStickerPack(val identifier: String, val name: String, val isAnimated: Boolean) {
    /**
     * A LinkedHashMap keeps insertion order, so the stickers stay in the order they were added.
     */
    val stickerUris = LinkedHashMap<String, Uri>()
    var trayImageUri: Uri? = null
    var stickerCount = 0

    companion object {
        /** Cleared by the detail screen when it closes; StickerContentProvider answers from the saved files. */
        var current: SaveItStickerPack? = null
    }
}

/** Stores a pack's sticker list in one column of raw_sticker_items. */
class StickleTypeConverter {
    /**
     * Each string becomes one element of a JSON array text, and toStickers reads the elements back
     * one by one. For example, ["a","b"] round-trips to the same list.
     */
    @TypeConverter
    fun fromStickers(items: List<String>) = JSONArray(items).toString()

    /**
     * This throws on text that is not a JSON array.
     */
    @TypeConverter
    fun toStickers(json: String) = JSONArray(json).let { array -> List(array.length()) { array.getString(it) } }
}

/** The Appwrite backend of the sticker catalogue. */
class AppwriteStickerServices(app: BaseApp) {
    private val databases = Databases(Client(app).setProject(PROJECT_ID))

    /**
     * The collection is listed with no queries, and each document goes through QStickerPack.from.
     * A failing request throws out of this call.
     */
    suspend fun fetchStickerPacks() = databases.listDocuments(DATABASE_ID, PACKS_COLLECTION_ID, null).documents.map(QStickerPack::from)

    companion object {
        const val PROJECT_ID = "saveit"
        const val DATABASE_ID = "stickles"
        const val PACKS_COLLECTION_ID = "sticker_packs"
    }
}

/** The sticker packs: fetched from Appwrite and cached in SticklesDatabase. */
class StickersRepository(private val app: BaseApp) {
    private val converter = StickleTypeConverter()

    private val database: SticklesDatabase
        get() = SticklesDatabase.instance ?: synchronized(SticklesDatabase.lock) {
            SticklesDatabase.instance ?: Room.databaseBuilder(app, SticklesDatabase::class.java, "stickles.db").build()
                .also { SticklesDatabase.instance = it }
        }

    /**
     * Fetches the packs into the cache when a refresh is asked for or nothing is cached (a failed
     * fetch keeps the cache), then returns the cached packs, newest first. Blocking.
     */
    suspend fun updateCache(refresh: Boolean): List<QStickerPack> {
        // For example, refresh false with three cached packs skips the fetch and returns those
        // three. An empty cache triggers a fetch even without refresh.
        if (refresh || cachedPacks().isEmpty()) {
            try {
                store(app.appwriteStickerServices.fetchStickerPacks())
            } catch (e: Exception) {
                Log.w("StickersRepository", "fetching the sticker packs failed", e)
            }
        }
        return cachedPacks()
    }

    private fun store(packs: List<QStickerPack>) {
        val db = database.openHelper.writableDatabase
        // Both deletes and all inserts share one transaction, so a failure partway leaves the old
        // cache in place. When it succeeds, the tables hold exactly the fetched packs.
        database.runInTransaction {
            db.delete("raw_sticker_items", null, null)
            db.delete("content_stats", null, null)
            for (pack in packs) {
                // CONFLICT_REPLACE lets a later pack with a repeated identifier overwrite the
                // earlier row instead of failing the transaction.
                db.insert("raw_sticker_items", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                    put("identifier", pack.identifier)
                    put("name", pack.name)
                    put("tray_image", pack.trayImageUrl())
                    put("stickers", converter.fromStickers(pack.stickers.items))
                    // Booleans are stored in INTEGER columns as 1 or 0, which matches the
                    // getInt(...) != 0 read in cachedPacks.
                    put("is_animated", pack.isAnimated)
                    put("is_premium", pack.isPremium)
                    put("created_at", pack.createdAt)
                })
                db.insert("content_stats", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                    put("identifier", pack.identifier)
                    put("view_count", pack.viewCount)
                    put("download_count", pack.downloadCount)
                })
            }
        }
    }

    /**
     * The LEFT JOIN keeps a pack even when it has no stats row. created_at is compared as text, so
     * newest-first order holds only for timestamps in one fixed, sortable format.
     */
    fun cachedPacks(): List<QStickerPack> = database.query(
        "SELECT r.identifier, r.name, r.tray_image, r.stickers, r.is_animated, r.is_premium, r.created_at, " +
            "s.view_count, s.download_count FROM raw_sticker_items r LEFT JOIN content_stats s " +
            "ON s.identifier = r.identifier ORDER BY r.created_at DESC", null
    ).use { c ->
        List(c.count) {
            // The cursor starts before the first row, so each element first moves one row forward.
            // Column indices follow the SELECT list, so created_at is read from index 6 but passed
            // as the last argument.
            c.moveToNext()
            QStickerPack(
                c.getString(0), c.getString(1), c.getString(2),
                QStickerPack.Stickers(ArrayList(converter.toStickers(c.getString(3)))),
                c.getInt(4) != 0, c.getInt(5) != 0, c.getInt(7), c.getInt(8), c.getString(6)
            )
        }
    }
}
