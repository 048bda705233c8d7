/*
 * Feeds lifecycle callbacks into BehaviorTracker's time calculations, gated by its shared static
 * timestamps lastEventTime and lastCalculatedTime. Method a recalculates only when enough time has
 * passed since lastEventTime, then stamps lastCalculatedTime. Method b stamps lastEventTime and
 * recalculates while AppState reports the app active, and it needs BehaviorTracker.appContext to
 * be set first. The remaining callbacks are empty.
 */
package com.brarelix.ub;

import android.app.Application;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.f;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import tracking.BehaviorTracker;

import utils.AppState;

/**
 * This is a simple [LifecycleObserver] that handles the App's Lifecycle
 * and triggers the time calculations of [BehaviorTracker].
 */
public final class UserBehaviorLifecycleObserver implements f {

    @Override
    public void a(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");

        boolean isGreaterThanFiveSecs = (System.currentTimeMillis() - BehaviorTracker.lastEventTime) > 5000;    // 5 Secs Debounce

        /* Unless nothing was calculated yet, ignore if less than a minute has passed */
        long oneMinute = TimeUnit.MINUTES.toMillis(1);
        // Example: an event 30 s ago passes only while lastCalculatedTime is still -1, and at 61 s
        // it passes either way.
        boolean isGreaterThanOneMin = ((System.currentTimeMillis() - BehaviorTracker.lastEventTime) > oneMinute || BehaviorTracker.lastCalculatedTime == -1L);

        if (isGreaterThanFiveSecs && isGreaterThanOneMin) {
            BehaviorTracker.calculateDifference();
            BehaviorTracker.lastCalculatedTime = System.currentTimeMillis();
        }
    }

    @Override
    public void b(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");

        Application appContext = BehaviorTracker.appContext;
        if (appContext == null) {
            // An unset appContext fails here with an exception instead of being passed on to
            // AppState.
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }
        if (AppState.isActive(appContext)) {
            BehaviorTracker.lastEventTime = System.currentTimeMillis();
            BehaviorTracker.calculateDifference();
        }
    }

    @Override
    public void d() {

    }

    @Override
    public void e(LifecycleOwner owner) {

    }

    @Override
    public void f(LifecycleOwner owner) {

    }

    @Override
    public void h(LifecycleOwner owner) {

    }
}
