/*
 * Concrete database setup for the two tables raw_sticker_items and content_stats. It builds a
 * change tracker over both tables and hands schema opening to SticklesOpenHelper. It declares
 * StickleTypeConverter as its one required converter, with no automatic migrations or migration
 * specs. Clearing empties both tables by blocking until a suspend task finishes.
 */
package com.brarelix.saveit.features.stickles.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;
import unnamed.CoroutineRunner;
import unnamed.StickleTypeConverter;
import unnamed.SticklesOpenHelper;
import unnamed.SuspendTask;

public final class SticklesDatabase_Impl extends SticklesDatabase {

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // Both maps are empty, so no shadow tables or views are tracked and only the two named
        // tables are watched for changes.
        return new InvalidationTracker(this, new LinkedHashMap(), new LinkedHashMap(), "raw_sticker_items", "content_stats");
    }

    @Override
    public final RoomOpenDelegate createOpenDelegate() {
        return new SticklesOpenHelper(this);
    }

    @Override
    public final List createAutoMigrations(Map autoMigrationSpecs) {
        return new ArrayList();
    }

    @Override
    public final LinkedHashMap getRequiredTypeConverterClasses() {
        LinkedHashMap typeConverters = new LinkedHashMap();
        // The converter is keyed by its Kotlin class, with an empty list of converter
        // dependencies.
        typeConverters.put(Reflection.getOrCreateKotlinClass(StickleTypeConverter.class), CollectionsKt.emptyList());
        return typeConverters;
    }

    @Override
    public final void clearAllTables() {
        String[] tableNames = {"raw_sticker_items", "content_stats"};
        // Clearing blocks the caller until the task completes, so it is refused on the main thread
        // and inside a suspending transaction.
        assertNotMainThread();
        assertNotSuspendingTransaction();
        CoroutineRunner.runBlocking(new SuspendTask(this, tableNames, null, 29));
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new LinkedHashSet();
    }
}
