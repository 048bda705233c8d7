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
 * Answers WhatsApp's queries for the pack being added (SaveItStickerPack.current):
 * content://AUTHORITY/metadata[/id], /stickers/id and the files at /stickers_asset/id/file.
 */
class StickerContentProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val segments = uri.pathSegments
        val pack = SaveItStickerPack.current?.takeIf { segments.size < 2 || it.identifier == segments[1] }
        return when (segments.firstOrNull()) {
            "metadata" -> MatrixCursor(METADATA_COLUMNS).apply {
                if (pack != null) addRow(arrayOf<Any?>(pack.identifier, pack.name, context!!.getString(R.string.app_name),
                    pack.trayImageUri?.lastPathSegment, "", "", "", "", "", "", "1", 0, if (pack.isAnimated) 1 else 0))
            }
            "stickers" -> MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji")).apply {
                pack?.stickerUris?.values?.forEach { addRow(arrayOf(it.lastPathSegment, "")) }
            }
            else -> null
        }
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[0] != "stickers_asset") return null
        val file = File(File(File(context!!.filesDir, "stickers"), segments[1]), segments[2])
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    override fun getType(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "metadata" -> "vnd.android.cursor.dir/vnd.$AUTHORITY.metadata"
        "stickers" -> "vnd.android.cursor.dir/vnd.$AUTHORITY.stickers"
        "stickers_asset" -> if (uri.lastPathSegment.orEmpty().endsWith(".png")) "image/png" else "image/webp"
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = BuildConfig.APPLICATION_ID + ".stickercontentprovider"
        const val EXTRA_STICKER_PACK_ID = "sticker_pack_id"
        const val EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority"
        const val EXTRA_STICKER_PACK_NAME = "sticker_pack_name"

        private val METADATA_COLUMNS = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"
        )
    }
}
