/*
 * Closes a dialog together with its owner: once registered on a lifecycle, the observer reacts
 * only to ON_DESTROY, and the null check lets it be built without a dialog.
 */
package com.brarelix.saveit.utils.extensions;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import dialog.AppDialog;

public final class DialogLifecycleObserver implements LifecycleEventObserver {
    /**
     * Held so the destroy callback can reach the dialog.
     */
    public final AppDialog appDialog;

    public DialogLifecycleObserver(AppDialog appDialog) {
        this.appDialog = appDialog;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Dismissing only a dialog that is still showing keeps the dialog from outliving its
        // destroyed owner and skips redundant dismiss calls.
        if (event == Lifecycle.Event.ON_DESTROY && this.appDialog != null && this.appDialog.isShowing()) {
            this.appDialog.dismiss();
        }
    }
}
