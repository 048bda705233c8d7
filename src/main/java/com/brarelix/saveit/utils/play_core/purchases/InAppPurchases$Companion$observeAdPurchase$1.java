/*
 * Lifecycle observer that, when its owner is destroyed, clears the shared weak reference held in
 * PurchaseAdHolder.adReference, so later get() calls on it return null.
 */
package com.brarelix.saveit.utils.play_core.purchases;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

import ads.PurchaseAdHolder;

import lazy.LazyValue;

public final class InAppPurchases$Companion$observeAdPurchase$1 implements LifecycleEventObserver {

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Every other lifecycle event is ignored; the reference is released only on destruction.
        if (event == Lifecycle.Event.ON_DESTROY) {
            LazyValue adReference = PurchaseAdHolder.adReference;
            if (((WeakReference) adReference.getValue()).get() != null) {
                ((WeakReference) adReference.getValue()).clear();
            }
        }
    }
}
