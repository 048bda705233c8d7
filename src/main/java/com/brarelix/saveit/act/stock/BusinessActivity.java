/*
 * Shows the images and videos from a status folder on external storage in two tabs. Only users who
 * own the "business_statuses" in-app product get in; everyone else sees a toast and the screen
 * closes. onCreate and onPause both save the last-modified time of the newest file in that folder
 * to shared preferences. A static reference to the current instance and a static snackbar let
 * other classes reach this screen. Swiping the pager ends any selection mode open in either tab.
 */
package com.brarelix.saveit.act.stock;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;
import com.brarelix.saveit.R;
import com.brarelix.saveit.adapter.ViewPagerAdapter;
import com.brarelix.saveit.frags.business.BusinessImageListFragment;
import com.brarelix.saveit.frags.business.BusinessVideoListFragment;
import com.brarelix.saveit.services.NotificationService;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;

public class BusinessActivity extends AppCompatActivity {

    /**
     * Licence key passed to BillingProcessor in onCreate. That processor is what the product ID
     * below is checked against.
     */
    final String myKey = "YOUR_PLAY_LICENSE_KEY";
    final String UNLOCK_BUSINESS_STATUSES = "business_statuses";
    /**
     * Folder scanned for its newest file. It is built once, when the activity object is
     * constructed, from the external storage root.
     */
    String businessTargetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/";
    private TabLayout tabLayout;
    private BillingProcessor mbp;
    private CoordinatorLayout coLayout;
    @SuppressLint("StaticFieldLeak")
    static BusinessActivity mBusinessActivity;
    /**
     * Static, so it outlives a single instance. It holds the last snackbar made by showSnackBar
     * and is null until one has been shown.
     */
    public static Snackbar snacky;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mBusinessActivity = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.business_tabs);

        mbp = new BillingProcessor(this,myKey,null);

        // Stores the newest file's modification time under "businessLatestFile", used as both the
        // preferences file and the key. If no regular file is found, the previously stored value
        // stays as it was.
        File file = HelperMethods.getLatestFileFromDir(businessTargetPath);
        if (file != null && file.isFile()) {
            long value = file.lastModified(); // Here u get the timestamp
            getSharedPreferences("businessLatestFile", MODE_PRIVATE).edit().putLong("businessLatestFile", value).apply();
        }

        // The banner ad is taken out of the layout whatever the purchase state.
        AdView adView = findViewById(R.id.adView);
        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        relativeLayout.removeView(adView);

        // finish() only asks for the activity to close, so the rest of onCreate still runs in this
        // call.
        if (!mbp.isPurchased(UNLOCK_BUSINESS_STATUSES)){
            Toast.makeText(this,"Please 'Unlock' Business Statuses by Purchasing!",Toast.LENGTH_SHORT).show();
            finish();
        }

        coLayout = findViewById(R.id.coordinator);

        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.business_viewpager);
        setupBusinessViewPager(viewPager);

        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // onPageScrolled fires repeatedly during any swipe, so an open contextual selection mode
        // in either tab ends as soon as paging starts. It reads each fragment class's static
        // actionMode directly.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

                if (BusinessImageListFragment.actionMode != null){ BusinessImageListFragment.actionMode.finish(); }
                if (BusinessVideoListFragment.actionMode !=null) { BusinessVideoListFragment.actionMode.finish(); }


            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // Show snackbar if Business App isn't installed
        HelperMethods helperMethods = new HelperMethods(this);
        // The snackbar is indefinite, so this message stays until it is dismissed or replaced.
        if (!helperMethods.isBusinessInstalled()){
            showSnackBar("Business App not Installed!");
        }

    }

    /**
     * Tabs follow the add order, images at position 0 and videos at 1. The strings become the tab
     * titles once setupWithViewPager runs.
     */
    private void setupBusinessViewPager(ViewPager viewPager) {

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new BusinessImageListFragment(), "Images");
        viewPagerAdapter.addFragment(new BusinessVideoListFragment(), "Videos");
        viewPager.setAdapter(viewPagerAdapter);

    }

    public TabLayout getTabLayout(){
        return tabLayout;
    }

    /**
     * Works the same as returning snacky directly, giving null when no snackbar has been shown
     * yet.
     */
    public static Snackbar getSnacky(){
        if (snacky != null){
            return snacky;
        }
        return null;
    }

    public void showSnackBar(String msg){
        // Anchored to the coordinator layout, so coLayout must already be assigned when this is
        // called.
        snacky = Snackbar.make(coLayout , msg, Snackbar.LENGTH_INDEFINITE);
        View view = snacky.getView();
        TextView txtv = view.findViewById(R.id.snackbar_text);
        view.setBackgroundColor(ContextCompat.getColor(this,R.color.colorAccent));
        txtv.setTypeface(Typeface.SERIF);
        snacky.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Repeats the onCreate update, so the stored time matches the folder as it was when the
        // user left this screen.
        File file = HelperMethods.getLatestFileFromDir(businessTargetPath);
        if (file != null && file.isFile()) {
            long value = file.lastModified(); // Here u get the timestamp
            getSharedPreferences("businessLatestFile", MODE_PRIVATE).edit().putLong("businessLatestFile", value).apply();
        }
    }

    @Override
    protected void onResume() {

        // Puts this instance back into the static reference whenever that reference is null.
        if (mBusinessActivity == null){
            mBusinessActivity = this;
        }

        // cancelAll removes every notification this app has posted, and only runs when
        // NotificationService.getBuilder() returns non-null.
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
        if (mbp!= null){ mbp.release(); }
    }

    public static BusinessActivity getBusinessActivity(){
        return mBusinessActivity;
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
