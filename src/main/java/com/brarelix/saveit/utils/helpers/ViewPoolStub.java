package com.brarelix.saveit.utils.helpers;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.f;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * This is a helper class observing a lifecycle
 * that acts as a stub class for `RecyclerView.RecycledViewPool()`
 * <p>
 * It creates the pool lazily and clears its scrap views on the lifecycle event handled in `f`.
 */
public final class ViewPoolStub implements f {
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
        RecyclerView.RecycledViewPool.ScrapData scrapData = recycledViewPool.getScrapDataForType(-2);
        scrapData.b = 8;
        ArrayList scrapHeap = scrapData.a;
        // Trims any views already held beyond 8, dropping from the end.
        while (scrapHeap.size() > 8) {
            scrapHeap.remove(scrapHeap.size() - 1);
        }
        return recycledViewPool;
    }

    private ViewPoolStub() {
    }

    /**
     * The int argument is ignored.
     */
    public ViewPoolStub(int i) {
        this();
    }

    @Override
    public void b(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        // This event ensures the pool exists before it is needed.
        getPool();
    }

    @Override
    public void a(LifecycleOwner owner) {

    }

    @Override
    public void h(LifecycleOwner owner) {

    }

    @Override
    public void e(LifecycleOwner owner) {

    }

    @Override
    public void f(LifecycleOwner owner) {
        if (pool != null) {
            // Empties every view type's scrap heap but keeps the pool and its limits, so a later
            // getPool() reuses it.
            for (int i = 0; i < pool.a.size(); i++) {
                ((RecyclerView.RecycledViewPool.ScrapData) pool.a.valueAt(i)).a.clear();
            }
        }
    }

    @Override
    public void d() {

    }
}
