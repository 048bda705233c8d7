/*
 * Added to a lifecycle with addObserver, it carries one native ad template and acts on a single
 * event of that lifecycle.
 */
package com.brarelix.saveit.utils.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import nativeads.NativeAdsTemplate;

public final class NativeAdsLifecycleObserver implements LifecycleEventObserver {
    /**
     * Public and set once in the constructor, so callers can reach the template through the
     * observer.
     */
    public final NativeAdsTemplate template;

    public NativeAdsLifecycleObserver(NativeAdsTemplate nativeAdsTemplate) {
        this.template = nativeAdsTemplate;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Ad resources are released once the owner is destroyed. Every other lifecycle event
        // leaves the template untouched.
        if (event == Lifecycle.Event.ON_DESTROY) {
            this.template.destroy();
        }
    }
}
