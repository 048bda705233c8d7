/*
 * Shows the images and videos from a nested status folder on external storage in two tabs. Only
 * owners of the "parallel_space" product get in; without it the user gets a toast and the screen
 * closes. The banner ad is always removed. The newest file's modification time is saved to shared
 * preferences on create and on pause. A private static instance reference is exposed through
 * getPsActivity, and swiping ends any selection mode in either tab. This screen has no snackbar
 * and no install check.
 */
package com.brarelix.saveit.act.stock;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;
import com.brarelix.saveit.R;
import com.brarelix.saveit.adapter.ViewPagerAdapter;
import com.brarelix.saveit.frags.ps.PsImageListFragment;
import com.brarelix.saveit.frags.ps.PsVideoListFragment;
import com.brarelix.saveit.services.NotificationService;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;

public class PsActivity extends AppCompatActivity {

    final String myKey = "YOUR_PLAY_LICENSE_KEY";
    /**
     * Product ID that decides whether the screen stays open; it is checked once in onCreate.
     */
    private final String UNLOCK_PARALLEL_SPACE = "parallel_space";
    /**
     * Fixed folder under the external storage root, scanned in onCreate and onPause.
     */
    String psTargetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses";
    private TabLayout tabLayout;
    private BillingProcessor mbp;
    @SuppressLint("StaticFieldLeak")
    private static PsActivity mPsActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mPsActivity = this;

        super.onCreate(savedInstanceState);

        // The billing processor is released in onDestroy.
        mbp = new BillingProcessor(this,myKey,null);

        setContentView(R.layout.business_tabs);

        // Stored under "psLatestFile", used as both the preferences file and the key. Unchanged
        // when no regular file is found.
        File file = HelperMethods.getLatestFileFromDir(psTargetPath);
        if (file != null && file.isFile()) {
            long value = file.lastModified(); // Here u get the timestamp
            getSharedPreferences("psLatestFile", MODE_PRIVATE).edit().putLong("psLatestFile", value).apply();
        }

        // The banner is removed from the layout whatever the purchase state.
        AdView adView = findViewById(R.id.adView);
        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        relativeLayout.removeView(adView); // Hide Ad

        // finish() only requests closing, so the setup below still runs in this call.
        if (!mbp.isPurchased(UNLOCK_PARALLEL_SPACE)){
            Toast.makeText(this,"Please 'Unlock' Parallel Space Statuses by Purchasing!",Toast.LENGTH_SHORT).show();
            finish();
        }

        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The view IDs come from the shared business_tabs layout.
        ViewPager viewPager = findViewById(R.id.business_viewpager);
        setupPsViewPager(viewPager);

        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Any swipe finishes an open contextual selection mode in either tab, using the fragments'
        // static actionMode fields.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

                if (PsImageListFragment.actionMode != null){ PsImageListFragment.actionMode.finish(); }
                if (PsVideoListFragment.actionMode !=null) { PsVideoListFragment.actionMode.finish(); }


            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Images sit at tab 0 and videos at tab 1, titled by these strings.
     */
    private void setupPsViewPager(ViewPager viewPager) {

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new PsImageListFragment(), "Images");
        viewPagerAdapter.addFragment(new PsVideoListFragment(), "Videos");
        viewPager.setAdapter(viewPagerAdapter);

    }

    public TabLayout getTabLayout(){
        return tabLayout;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the newest file's time on leaving, so the stored value matches the folder at that
        // moment.
        File file = HelperMethods.getLatestFileFromDir(psTargetPath);
        if (file != null && file.isFile()) {
            long value = file.lastModified(); // Here u get the timestamp
            getSharedPreferences("psLatestFile", MODE_PRIVATE).edit().putLong("psLatestFile", value).apply();
        }
    }

    @Override
    protected void onResume() {

        // Puts this instance back into the static reference whenever that reference is null.
        if (mPsActivity == null){
            mPsActivity = this;
        }

        // Clears every notification this app has posted, but only when
        // NotificationService.getBuilder() is non-null.
        if (NotificationService.getBuilder() != null){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing processor created in onCreate.
        if (mbp != null){ mbp.release(); }
    }

    public static PsActivity getPsActivity(){
        return mPsActivity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up arrow closes the screen. Every item, handled or not, reports true.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }
}
