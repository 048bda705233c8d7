/*
 * Shows the images and videos from a second status folder on external storage in two tabs, with a
 * banner ad unless the "rads" product was bought. Unlike the business screen, entry is not gated
 * by a purchase. The newest file's modification time is saved to shared preferences on create and
 * on pause. A static instance reference and a static snackbar let other code reach this screen,
 * and swiping ends any selection mode open in either tab. It reuses the business screen's layout
 * and view IDs.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;
import com.brarelix.saveit.R;
import com.brarelix.saveit.adapter.ViewPagerAdapter;
import com.brarelix.saveit.frags.gb.GBImageListFragment;
import com.brarelix.saveit.frags.gb.GBVideoListFragment;
import com.brarelix.saveit.services.NotificationService;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;

public class GBActivity extends AppCompatActivity {

    final String myKey = "YOUR_PLAY_LICENSE_KEY";
    /**
     * Product whose purchase hides the banner; it is checked once, at the end of onCreate.
     */
    final String REMOVE_ADS_PRODUCT_ID = "rads";
    String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Built from the field above, which is declared first, so it is already set when this
     * initializer runs.
     */
    String gbTargetPath = ExternalStorageDirectoryPath+"/GBWhatsApp/Media/.Statuses/";
    private TabLayout tabLayout;
    private BillingProcessor mBillingProcessor;
    private CoordinatorLayout coLayout;
    @SuppressLint("StaticFieldLeak")
    static GBActivity mGBActivity;
    public static Snackbar snacky;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mGBActivity = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.business_tabs);

        // One instance serves both the install check and the ad setup at the end of onCreate.
        final HelperMethods helperMethods = new HelperMethods(this);

        // Stored under "gbLatestFile", used as both the preferences file and the key. Left
        // unchanged when no regular file is found.
        File file = HelperMethods.getLatestFileFromDir(gbTargetPath);
        if (file != null && file.isFile()) {
            long value = file.lastModified(); // Here u get the timestamp
            getSharedPreferences("gbLatestFile", MODE_PRIVATE).edit().putLong("gbLatestFile", value).apply();
        }

        mBillingProcessor = new BillingProcessor(this,myKey,null);

        // Must be assigned before showSnackBar, which anchors its snackbar to this layout.
        coLayout = findViewById(R.id.coordinator);

        // Looked up early because the purchase check at the end either loads an ad into adView or
        // removes it from relativeLayout.
        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        AdView adView = findViewById(R.id.adView);

        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.business_viewpager);
        setupGBViewPager(viewPager);

        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Any swipe finishes an open contextual selection mode in either tab, using the fragments'
        // static actionMode fields.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

                if (GBImageListFragment.actionMode != null){ GBImageListFragment.actionMode.finish(); }
                if (GBVideoListFragment.actionMode !=null) { GBVideoListFragment.actionMode.finish(); }


            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Show snackbar if G.B. App isn't installed
        if (!helperMethods.isGBInstalled()){
           // Runs before the ad setup, so when the app is missing, the static snacky passed there
           // is this snackbar. When the app is installed, snacky holds whatever an earlier
           // showSnackBar left, or null.
           showSnackBar("G.B App not Installed!");
        }


        // The banner loads only when the product has not been bought; otherwise it is removed from
        // its parent.
        if (!mBillingProcessor.isPurchased(REMOVE_ADS_PRODUCT_ID)) {
            helperMethods.initAdsAndLoadBannerAd(adView,snacky);
        }else{
            helperMethods.removeAdView(relativeLayout,adView);
        }

    }

    /**
     * Images sit at tab 0 and videos at tab 1, titled by these strings.
     */
    private void setupGBViewPager(ViewPager viewPager) {

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new GBImageListFragment(), "Images");
        viewPagerAdapter.addFragment(new GBVideoListFragment(), "Videos");
        viewPager.setAdapter(viewPagerAdapter);

    }

    public TabLayout getTabLayout(){
        return tabLayout;
    }


    /**
     * Works the same as returning snacky directly, null until showSnackBar has run.
     */
    public static Snackbar getSnacky(){
        if (snacky != null){
            return snacky;
        }
        return null;
    }

    public void showSnackBar(String msg){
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
        // Refreshes the stored time on leaving, so it matches the folder at that moment.
        File file = HelperMethods.getLatestFileFromDir(gbTargetPath);
        if (file != null && file.isFile()) {
            long value = file.lastModified(); // Here u get the timestamp
            getSharedPreferences("gbLatestFile", MODE_PRIVATE).edit().putLong("gbLatestFile", value).apply();
        }
    }

    @Override
    protected void onResume() {

        if (mGBActivity == null){
            mGBActivity = this;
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
        if (mBillingProcessor != null){ mBillingProcessor.release(); }
    }

    public static GBActivity getGBActivity(){
        return mGBActivity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up arrow closes the screen, and every item reports handled.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }
}
