/*
 * Shows an app-update notice screen. It inflates the update layout and checks that the button,
 * toolbar and message views exist, failing with a named error if one is absent. With all views
 * found, it makes the toolbar the action bar and passes the button to UpdateClickListener with a
 * flag from the intent. It fills the message from saved preferences, or hides it. Back and Up
 * navigation both go through onBackPressedCompat, which adds a slide animation.
 */
package com.brarelix.saveit.ui.activities.updater;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brarelix.saveit.R;
import com.brarelix.saveit.ui.activities.main.BaseActivity;

import unnamed.ActivityHelper;
import unnamed.UpdateClickListener;

public final class AppUpdaterNoticeActivity extends BaseActivity {

    public static final int FLAG_NONE = 0x0;

    @Override
    public final void onBackPressedCompat() {
        super.onBackPressedCompat();
        // Runs after the base back handling, so the slide-in-left / slide-out-right pair applies
        // to the transition it starts.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent; the root is later cast to CoordinatorLayout, so the layout's
        // top view must be one.
        View root = inflater.inflate(R.layout.activity_app_update, null, false);
        // Id reported when one of the required views is missing
        int missingId = R.id.appUpdateButton;
        // Each lookup first sets missingId to the view it is about to find, so a null at any step
        // leaves the exception naming that first missing view.
        MaterialButton appUpdateButton = (MaterialButton) ViewBindings.findChildViewById(root, R.id.appUpdateButton);
        if (appUpdateButton != null) {
            missingId = R.id.toolbarStub;
            View toolbarView = ViewBindings.findChildViewById(root, R.id.toolbarStub);
            if (toolbarView != null) {
                Toolbar toolbar = (Toolbar) toolbarView;
                missingId = R.id.updateMessage;
                TextView updateMessage = (TextView) ViewBindings.findChildViewById(root, R.id.updateMessage);
                if (updateMessage != null) {
                    setContentView((CoordinatorLayout) root);

                    //Toolbar Setup
                    toolbar.setElevation(0);
                    // After this call getSupportActionBar returns a bar backed by the toolbar,
                    // which is why the title and Up button are set afterwards.
                    setSupportActionBar(toolbar);
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle("App Update");
                    }
                    // noinspection ConstantConditions
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    Intent intent = getIntent();
                    // A null intent or an absent extra both yield false.
                    boolean isFromManagedUpdater = intent != null &&
                            intent.getBooleanExtra("isFromManagedUpdater", false);

                    //Click for the Update Button
                    appUpdateButton.setOnClickListener(new UpdateClickListener(isFromManagedUpdater, this));

                    String updateMessageString = ActivityHelper.getSharedPrefs(this, "managedAppUpdater").getString("update_message", "");
                    if (updateMessageString == null) updateMessageString = "";
                    // An empty or unset message hides the view with GONE, so it takes no space in
                    // the layout.
                    if (!updateMessageString.equals("")) {
                        updateMessage.setText(updateMessageString);
                    } else updateMessage.setVisibility(View.GONE);
                    return;
                }
            }
        }
        // Reached only when one of the three lookups returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item returns true, so all menu selections are consumed here, but only the home
        // (Up) item triggers back navigation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressedCompat();
        }
        return true;
    }

}
