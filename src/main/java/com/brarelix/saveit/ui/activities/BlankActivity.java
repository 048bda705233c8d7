/*
 * Shows the empty activity_blank layout under a translucent, titleless theme and, while the
 * activity is alive, passes each AppEvents.updates emission to an ActivityCallback built with this
 * activity and 1.
 */
package com.brarelix.saveit.ui.activities;

import android.os.Bundle;

import com.brarelix.saveit.ui.activities.main.BaseActivity;

import unnamed.ActivityCallback;

import com.brarelix.saveit.R;

import unnamed.AppEvents;

/**
 * A blank activity with a translucent theme.
 */
public final class BlankActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.activity_blank);
        AppEvents.updates.observe(this, new ActivityCallback(this, 1));
    }
}
