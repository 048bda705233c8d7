/*
 * Sends a launcher shortcut tap either to the main screen with the requested tab or to the splash
 * screen. onCreate reads the "whichTab" extra and checks both the read and the write
 * external-storage permissions. When both are granted, it starts MainActivity with the SHORTCUT
 * action and passes on the same tab value. Otherwise it starts Splash. Each branch that starts a
 * screen finishes this activity right after.
 */
package com.brarelix.saveit.act.activity_receivers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brarelix.saveit.act.stock.MainActivity;
import com.brarelix.saveit.act.stock.Splash;

public class ShortcutsReceiver extends AppCompatActivity {

    /**
     * Action set on the intents forwarded to MainActivity, marking them as shortcut launches.
     */
    private static final String SHORTCUT = "com.brarelix.saveit.SHORTCUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String whichTab = getIntent().getExtras().getString("whichTab");
        // Both permissions must be granted, or control takes the splash path instead of opening a
        // tab.
        int readPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPerm == PackageManager.PERMISSION_GRANTED && writePerm == PackageManager.PERMISSION_GRANTED){
            if (whichTab.equals("image")) {
                Intent imageIntent = new Intent(ShortcutsReceiver.this, MainActivity.class);
                imageIntent.setAction(SHORTCUT);
                imageIntent.putExtra("whichTab", "image");
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the started screen out of the back
                // stack once it is left, and out of the recents list.
                imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                imageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                imageIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(imageIntent);
                finish();
            }
            // Same steps as the "image" branch; only the tab value passed on differs.
            if (whichTab.equals("video")){
                Intent videoIntent = new Intent(ShortcutsReceiver.this, MainActivity.class);
                videoIntent.setAction(SHORTCUT);
                videoIntent.putExtra("whichTab", "video");
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(videoIntent);
                finish();
            }
        } else {
            // No tab extra is put on this intent, so the requested tab is not carried through the
            // permission path.
            Intent permIntent = new Intent(ShortcutsReceiver.this, Splash.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(permIntent);
            finish();
        }
    }
}
