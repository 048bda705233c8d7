/*
 * Runs at launch: counts the launch, makes sure the app can write to external storage, creates the
 * status and output folders, then opens either UpdateActivity or MainActivity and finishes itself.
 * On Android M and later, a non-cancelable dialog asks for the storage permission when it is
 * missing. onRequestPermissionsResult continues the same route once the permission is granted, or
 * closes the screen when it is refused. Below M, no permission is requested and no update check is
 * made, and MainActivity opens after 200 ms.
 */
package com.brarelix.saveit.act.stock;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.brarelix.saveit.R;
import com.brarelix.saveit.utils.HelperMethods;
import com.brarelix.saveit.utils.update_helper.activity.UpdateActivity;
import com.brarelix.saveit.utils.update_helper.UpdateHelper;

import java.io.File;

public class Splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before shouldShowUpdate, which reads the value stored here.
        addUpCount();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!(new HelperMethods(this).arePermsGranted())){//If permission is NOT granted for External Storage
                AlertDialog.Builder b=new AlertDialog.Builder(this);
                // Not cancelable, so the dialog can only be left through Grant or Exit.
                b.setCancelable(false);
                b.setView(View.inflate(this,R.layout.storage_perm,null));
                b.setPositiveButton("Grant", (dialog, which) -> {
                    ActivityCompat.requestPermissions(Splash.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    dialog.dismiss();
                });
                b.setNegativeButton("Exit", (dialog, which) -> {
                    dialog.dismiss();
                    Splash.this.finish();
                });
                b.create().show();
            } else {
                // The && skips the isupdateAvailable call on every launch where the counter is not
                // 5.
                if(shouldShowUpdate() && new UpdateHelper(this).isupdateAvailable()){ //Should we show the Update screen
                    startActivity(new Intent(this, UpdateActivity.class));
                    finish();
                } else { //If not
                    createFolders(); // Creating the Folders
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
        } else { //Below M...
            createFolders(); // Creating the Folders
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }, 200);
        }
    }

    private void createFolders(){ //Method to create the Status and Output Folders...
        File whatsapp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/");
        // mkdirs also creates missing parent folders. Existing folders are skipped, and its result
        // is not checked.
        if (!whatsapp.isDirectory()) {
            whatsapp.mkdirs();
        }

        File business = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/");
        if (!business.isDirectory()) {
            business.mkdirs();
        }

        File gb = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/");
        if (!gb.isDirectory()) {
            gb.mkdirs();
        }

        File saved = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "StorySaver/");
        if (!saved.isDirectory()) {
            saved.mkdirs();
        }
    }

    private boolean shouldShowUpdate() {
        SharedPreferences sp = getSharedPreferences("shouldShowUpdate", MODE_PRIVATE);
        int i=sp.getInt("shouldShow", 0);
        // Reads the counter after addUpCount has already moved it for this launch.
        return i == 5; //Initial Value will be 0 | Show the Update screen when the count reaches 5
    }

    private void addUpCount(){
        SharedPreferences sp = getSharedPreferences("shouldShowUpdate", MODE_PRIVATE);
        int i=sp.getInt("shouldShow", 0);
        int j;
        // The counter cycles 1, 2, 3, 4, 5, 0. From a fresh install, the first launch stores 1 and
        // the fifth stores 5 and runs the update check. The sixth wraps to 0, and the next hit is
        // the eleventh launch, so the check comes once every six launches.
        j= (i < 5) ? i+1 : 0;
        sp.edit().putInt("shouldShow",j).apply();
    }

@Override
public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == 101) {
        // An empty result array, as when the request is interrupted, is treated like a refusal and
        // closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createFolders(); //Auto create folders when the permission is granted
            new Handler().postDelayed(() -> {
                if(shouldShowUpdate() && new UpdateHelper(Splash.this).isupdateAvailable()){
                    startActivity(new Intent(Splash.this, UpdateActivity.class));
                    finish();
                } else {
                    // The folders were already created above; the isDirectory checks in
                    // createFolders make this second call skip every folder that exists.
                    createFolders();
                    startActivity(new Intent(Splash.this, MainActivity.class));
                    finish();
                }
            }, 200);
        } else {
            finish();
        }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
}
}
