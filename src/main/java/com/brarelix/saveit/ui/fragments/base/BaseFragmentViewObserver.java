/*
 * Ties a fragment's view references to a lifecycle: once this observer is registered, the
 * ON_DESTROY event nulls the fragment's binding and contentView fields, so the destroyed views are
 * no longer held.
 */
package com.brarelix.saveit.ui.fragments.base;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import fragment.BaseFragment;

public final class BaseFragmentViewObserver implements LifecycleEventObserver {
    /**
     * Final, so the fragment whose fields are cleared stays fixed for the observer's whole life.
     */
    public final BaseFragment fragment;

    public BaseFragmentViewObserver(BaseFragment baseFragment) {
        this.fragment = baseFragment;
    }

    // Drops the fragment's view references once its view lifecycle is destroyed
    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Only ON_DESTROY clears these fields. Code that reads binding or contentView after this
        // point gets null and must check before use.
        if (event == Lifecycle.Event.ON_DESTROY) {
            this.fragment.binding = null;
            this.fragment.contentView = null;
        }
    }
}
