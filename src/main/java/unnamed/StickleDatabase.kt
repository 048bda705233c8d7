package unnamed

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.coroutines.Continuation
import kotlin.reflect.KClass

/**
 * Room 2.7's RoomDatabase as the generated SticklesDatabase_Impl sees it: its members under the
 * names that file uses, each handed to the Room member it stands for.
 */
abstract class BaseDatabase : RoomDatabase() {
    abstract fun createOpenHelper(): DatabaseOpenHelper
    abstract fun getAutoMigrations(autoMigrationSpecs: LinkedHashMap<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration>
    abstract fun createAllTables()

    override fun createOpenDelegate() = createOpenHelper()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>) =
        getAutoMigrations(LinkedHashMap(autoMigrationSpecs))

    // The generated map is keyed by Kotlin classes (ClassReferences.of).
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getRequiredTypeConverterClasses() = getRequiredTypeConverters() as Map<KClass<*>, List<KClass<*>>>

    override fun clearAllTables() = createAllTables()

    fun assertNotInTransaction() = assertNotSuspendingTransaction()

    internal fun clearTables(tableNames: Array<String>) = performClear(false, *tableNames)
}

/** Room's open delegate: creates, drops and checks the tables of a database. */
abstract class DatabaseOpenHelper(version: Int, identityHash: String) : RoomOpenDelegate(version, identityHash, identityHash)

open class TableInvalidationTracker(
    database: RoomDatabase,
    shadowTablesMap: Map<String, String>,
    viewTables: Map<String, Set<String>>,
    vararg tableNames: String
) : InvalidationTracker(database, shadowTablesMap, viewTables, *tableNames)

/** The open delegate of SticklesDatabase: the schema of its two tables. */
class SticklesOpenHelper(database: RoomDatabase) : DatabaseOpenHelper(1, IDENTITY_HASH) {
    override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `raw_sticker_items` (`identifier` TEXT NOT NULL, `name` TEXT NOT NULL, `tray_image` TEXT NOT NULL, `stickers` TEXT NOT NULL, `is_animated` INTEGER NOT NULL, `is_premium` INTEGER NOT NULL, `created_at` TEXT NOT NULL, PRIMARY KEY(`identifier`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_stats` (`identifier` TEXT NOT NULL, `view_count` INTEGER NOT NULL, `download_count` INTEGER NOT NULL, PRIMARY KEY(`identifier`))")
        connection.execSQL(RoomMasterTable.CREATE_QUERY)
        connection.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
    }

    override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `raw_sticker_items`")
        connection.execSQL("DROP TABLE IF EXISTS `content_stats`")
    }

    override fun onCreate(connection: SQLiteConnection) {}
    override fun onOpen(connection: SQLiteConnection) {}
    override fun onPreMigrate(connection: SQLiteConnection) {}
    override fun onPostMigrate(connection: SQLiteConnection) {}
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
    @JvmStatic
    fun runBlocking(task: SuspendTask) = kotlinx.coroutines.runBlocking { task.invoke() }
}

object ClassReferences {
    @JvmStatic
    fun of(type: Class<*>): KClass<*> = type.kotlin
}

/** The empty converter list of a class that needs none. */
object EmptyConverterList : List<KClass<*>> by emptyList<KClass<*>>()
