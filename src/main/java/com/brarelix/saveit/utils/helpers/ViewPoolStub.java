package com.brarelix.saveit.utils.helpers;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * This is a helper class observing a lifecycle
 * that acts as a stub class for `RecyclerView.RecycledViewPool()`
 * <p>
 * It creates the pool lazily and clears its scrap views when the lifecycle is destroyed.
 */
public final class ViewPoolStub implements DefaultLifecycleObserver {
    public RecyclerView.RecycledViewPool pool;

    /**
     * Creates the pool lazily on first use and returns the same instance afterwards.
     */
    public final RecyclerView.RecycledViewPool getPool() {
        if (pool != null) {
            return pool;
        }
        RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        pool = recycledViewPool;
        // Limit the scrap heap of view type -2 to 8 views
        // Also trims any views already held beyond 8, dropping from the end.
        recycledViewPool.setMaxRecycledViews(-2, 8);
        return recycledViewPool;
    }

    public ViewPoolStub() {
    }

    /**
     * The int argument is ignored.
     */
    public ViewPoolStub(int i) {
        this();
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        // This event ensures the pool exists before it is needed.
        getPool();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (pool != null) {
            // Empties every view type's scrap heap but keeps the pool and its limits, so a later
            // getPool() reuses it.
            pool.clear();
        }
    }
}
