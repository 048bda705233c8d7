/*
 * Serves saved sticker packs to an outside sticker client through a read-only content provider. A
 * pack's name and flags come from the repository's cached catalogue. A pack is listed only while
 * its folder files/stickers/<id> exists, so packs that were never saved stay hidden. query builds
 * the metadata and sticker-list cursors from the folder's files, openAssetFile hands out one file,
 * and getType maps each path to its MIME type. Every write throws.
 */
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.brarelix.saveit.BuildConfig
import com.brarelix.saveit.R
import java.io.File

/**
 * Answers WhatsApp's queries for the packs saved under files/stickers/<id>/ (named and flagged by
 * their row in the stickers database): content://AUTHORITY/metadata[/id], /stickers/id and the
 * files at /stickers_asset/id/file.
 */
class StickerContentProvider : ContentProvider() {

    /**
     * Nothing is opened here. The repository and the folders are reached on each call through the
     * context.
     */
    override fun onCreate() = true

    /** The saved packs, or the one that the URI's second segment names. */
    private fun savedPacks(uri: Uri) = context!!.getAppContainer().app.stickersRepositorySingleton.cachedPacks()
        .filter { (uri.pathSegments.size < 2 || it.identifier == uri.pathSegments[1]) && folder(it.identifier).isDirectory }

    /**
     * This folder is also the only place openAssetFile serves from. It is not created here, so a
     * missing folder simply means the pack is not listed.
     */
    private fun folder(identifier: String) = File(File(context!!.filesDir, "stickers"), identifier)

    /** A pack's files of one kind, in the order the detail screen saves them (1.webp, 2.webp, ... 10.webp). */
    private fun files(identifier: String, extension: String) = folder(identifier).listFiles().orEmpty()
        .filter { it.extension == extension }.sortedWith(compareBy({ it.nameWithoutExtension.length }, { it.name }))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return when (uri.pathSegments.firstOrNull()) {
            "metadata" -> MatrixCursor(METADATA_COLUMNS).apply {
                // Values fill METADATA_COLUMNS by position. The icon is the first png in
                // short-name-first order, or null when there is none. The links and contacts are
                // empty, image_data_version is "1", caching stays allowed (0), and the animated
                // flag becomes 1 or 0.
                for (pack in savedPacks(uri)) addRow(arrayOf<Any?>(pack.identifier, pack.name, context!!.getString(R.string.app_name),
                    files(pack.identifier, "png").firstOrNull()?.name, "", "", "", "", "", "", "1", 0, if (pack.isAnimated) 1 else 0))
            }
            "stickers" -> MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji")).apply {
                // Emojis are left empty. When the URI names no pack, the rows of every saved pack
                // are joined into one cursor.
                savedPacks(uri).forEach { pack -> files(pack.identifier, "webp").forEach { addRow(arrayOf(it.name, "")) } }
            }
            else -> null
        }
    }

    /** Serves only a file that lies in the saved pack's own folder. */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[0] != "stickers_asset") return null
        // The name is matched against the folder's own listing, so only an existing entry of that
        // folder can be opened. The result is null when the pack is unknown, has not been saved,
        // or lacks the file.
        val file = savedPacks(uri).singleOrNull()?.let { folder(it.identifier).listFiles()?.find { it.name == segments[2] } } ?: return null
        // The descriptor covers the whole file, from offset 0 for its full length.
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    override fun getType(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "metadata" -> "vnd.android.cursor.dir/vnd.$AUTHORITY.metadata"
        "stickers" -> "vnd.android.cursor.dir/vnd.$AUTHORITY.stickers"
        "stickers_asset" -> if (uri.lastPathSegment.orEmpty().endsWith(".png")) "image/png" else "image/webp"
        else -> null
    }

    /**
     * The provider is read-only, so insert, delete and update all throw.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        // The authority is built from the application id, so each build variant's provider gets
        // its own authority.
        const val AUTHORITY = BuildConfig.APPLICATION_ID + ".stickercontentprovider"
        // These extra keys are not read in this class. They name a pack, its authority and its
        // name in an intent.
        const val EXTRA_STICKER_PACK_ID = "sticker_pack_id"
        const val EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority"
        const val EXTRA_STICKER_PACK_NAME = "sticker_pack_name"

        // The order matters, because query fills these columns by position.
        private val METADATA_COLUMNS = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"
        )
    }
}
