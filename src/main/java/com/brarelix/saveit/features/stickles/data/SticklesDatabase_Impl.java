package com.brarelix.saveit.features.stickles.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.ClassReferences;
import unnamed.CoroutineRunner;
import unnamed.DatabaseOpenHelper;
import unnamed.EmptyConverterList;
import unnamed.StickleTypeConverter;
import unnamed.SticklesOpenHelper;
import unnamed.SuspendTask;
import unnamed.TableInvalidationTracker;

public final class SticklesDatabase_Impl extends SticklesDatabase {

    @Override
    public final TableInvalidationTracker createInvalidationTracker() {
        // Must name the same tables as createAllTables; a table left out here is not tracked for
        // changes.
        return new TableInvalidationTracker(this, new LinkedHashMap(), new LinkedHashMap(), "raw_sticker_items", "content_stats");
    }

    @Override
    public final DatabaseOpenHelper createOpenHelper() {
        return new SticklesOpenHelper(this);
    }

    @Override
    public final List getAutoMigrations(LinkedHashMap autoMigrationSpecs) {
        // No automatic migrations are declared, so this list is always empty.
        return new ArrayList();
    }

    @Override
    public final LinkedHashMap getRequiredTypeConverters() {
        LinkedHashMap typeConverters = new LinkedHashMap();
        typeConverters.put(ClassReferences.of(StickleTypeConverter.class), EmptyConverterList.INSTANCE);
        return typeConverters;
    }

    @Override
    public final void createAllTables() {
        String[] tableNames = {"raw_sticker_items", "content_stats"};
        // The blocking call below must not run on the main thread or inside an open transaction;
        // both are checked before it starts.
        assertNotMainThread();
        assertNotInTransaction();
        CoroutineRunner.runBlocking(new SuspendTask(this, tableNames, null, 29));
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new LinkedHashSet();
    }
}
