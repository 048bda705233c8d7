/*
 * Hand-written Room plumbing for the stickers database. A RoomDatabase subclass opens up table
 * clearing, and an open delegate creates and drops the two cache tables at schema version 1. A
 * task, run through a blocking runner, clears the named tables. On creation the delegate writes
 * IDENTITY_HASH into Room's master table, and Room compares it on later opens.
 */
package unnamed

import androidx.room.RoomDatabase
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.coroutines.Continuation

/** Room's RoomDatabase, with its clear of named tables (protected there) open to SuspendTask. */
abstract class BaseDatabase : RoomDatabase() {
    /**
     * Exposes Room's protected performClear to callers in this module, such as SuspendTask.
     */
    internal fun clearTables(tableNames: Array<String>) = performClear(false, *tableNames)
}

/** The open delegate of SticklesDatabase: the schema of its two tables. */
class SticklesOpenHelper(database: RoomDatabase) : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
    override fun createAllTables(connection: SQLiteConnection) {
        // These columns match the ContentValues in StickersRepository.store. identifier is the
        // primary key of both tables, so the CONFLICT_REPLACE inserts replace rows by identifier.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `raw_sticker_items` (`identifier` TEXT NOT NULL, `name` TEXT NOT NULL, `tray_image` TEXT NOT NULL, `stickers` TEXT NOT NULL, `is_animated` INTEGER NOT NULL, `is_premium` INTEGER NOT NULL, `created_at` TEXT NOT NULL, PRIMARY KEY(`identifier`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_stats` (`identifier` TEXT NOT NULL, `view_count` INTEGER NOT NULL, `download_count` INTEGER NOT NULL, PRIMARY KEY(`identifier`))")
        // Creates Room's master table and stores IDENTITY_HASH in it for Room to read back on
        // later opens.
        connection.execSQL(RoomMasterTable.CREATE_QUERY)
        connection.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
    }

    /**
     * Drops both cache tables, which Room calls when it recreates the schema.
     */
    override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `raw_sticker_items`")
        connection.execSQL("DROP TABLE IF EXISTS `content_stats`")
    }

    override fun onCreate(connection: SQLiteConnection) {}
    override fun onOpen(connection: SQLiteConnection) {}
    override fun onPreMigrate(connection: SQLiteConnection) {}
    override fun onPostMigrate(connection: SQLiteConnection) {}
    /**
     * Every existing schema is reported as valid, so no column check happens on open.
     */
    override fun onValidateSchema(connection: SQLiteConnection) = ValidationResult(true, null)

    companion object {
        const val IDENTITY_HASH = "5f1c2a0e7b9d4c3a8e6f1b2d3c4a5e6f"
    }
}

/** Room's clearAllTables body: deletes every row of the named tables. */
class SuspendTask(
    private val database: BaseDatabase,
    private val tableNames: Array<String>,
    completion: Continuation<*>?,
    private val variant: Int
) {
    fun invoke() = database.clearTables(tableNames)
}

object CoroutineRunner {
    /**
     * Blocks the calling thread until the clear has finished.
     */
    @JvmStatic
    fun runBlocking(task: SuspendTask) = kotlinx.coroutines.runBlocking { task.invoke() }
}
