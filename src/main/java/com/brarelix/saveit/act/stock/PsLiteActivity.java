/*
 * Shows status images and videos from one fixed external-storage directory in two swipeable tabs,
 * behind an in-app purchase check. onCreate stores the newest file's modification time in shared
 * preferences, removes the ad view, checks the purchase, then wires up the toolbar, the pager
 * holding the image and video fragments, and the tabs. onPause stores that timestamp again under
 * the same key, and onResume clears notifications. A static reference to the activity is exposed
 * to other classes, along with the tab layout.
 */
package com.brarelix.saveit.act.stock;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Environment;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;
import com.brarelix.saveit.R;
import com.brarelix.saveit.adapter.ViewPagerAdapter;
import com.brarelix.saveit.frags.ps_lite.PsLiteImageListFragment;
import com.brarelix.saveit.frags.ps_lite.PsLiteVideoListFragment;
import com.brarelix.saveit.services.NotificationService;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;

public class PsLiteActivity extends AppCompatActivity
{
    private TabLayout tabLayout;
    private BillingProcessor mbp;
    final String myKey
            = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    private final String UNLOCK_PARALLEL_SPACE = "parallel_space";
    /**
     * Computed once per instance from the external storage root; both onCreate and onPause scan
     * this directory for its newest entry.
     */
    String PsLiteTargetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite/0/WhatsApp/Media/.Statuses";

    /**
     * Holds the running activity for getPsLiteActivity; the lint warning about a static context
     * reference is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static PsLiteActivity mPsLiteActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, which recreates any saved fragments, so those fragments can
        // already reach the activity.
        mPsLiteActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_tabs);

        // Remember the modification time of the latest status file
        File defaultFile = HelperMethods.getLatestFileFromDir(PsLiteTargetPath);
        // Stores a millisecond timestamp under the same preference file and key as onPause;
        // nothing is written when the directory yields no entry or its newest entry is not a
        // regular file.
        if (defaultFile != null && defaultFile.isFile()) getSharedPreferences("psLiteLatestFile", MODE_PRIVATE).edit().putLong("psLiteLatestFile", defaultFile.lastModified()).apply();

        // Remove Advert view for ParallelSpace.
        RelativeLayout parentView = findViewById(R.id.relativeLayout);
        View adView = findViewById(R.id.adView);
        // The cast requires the view with this id to be an AdView, otherwise a ClassCastException
        // is thrown.
        parentView.removeView((AdView) adView);

        // In-App Billing
        mbp = new BillingProcessor(this, myKey, null);
        // Looks up the product id in the BillingProcessor's purchase records; when it is not
        // purchased, a toast is shown and the activity is finished.
        if(!mbp.isPurchased(UNLOCK_PARALLEL_SPACE))
        {
            Toast.makeText(this, "Please 'Unlock' Parallel Space Statuses by Purchasing!", Toast.LENGTH_SHORT).show();
            finish();
        }


        Toolbar parallelSpaceToolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(parallelSpaceToolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.business_viewpager);
        setupPsLiteViewPager(viewPager);

        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Any scroll, even a partial drag, closes an open contextual action mode in either
                // fragment, so a selection does not stay active while the other tab comes into
                // view.
                if (PsLiteImageListFragment.actionMode != null) PsLiteImageListFragment.actionMode.finish();
                if (PsLiteVideoListFragment.actionMode != null) PsLiteVideoListFragment.actionMode.finish();
            }

            @Override public void onPageSelected(int position) { }

            @Override public void onPageScrollStateChanged(int state) { }
        });
    }


    private void setupPsLiteViewPager(ViewPager viewPager)
    {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new PsLiteImageListFragment(), "Images");
        adapter.addFragment(new PsLiteVideoListFragment(), "Videos");
        // Insertion order sets tab order: index 0 is Images and index 1 is Videos, and
        // setupWithViewPager takes these titles for the tabs.
        viewPager.setAdapter(adapter);
    }

    public TabLayout getTabLayout() { return tabLayout; }

    @Override
    protected void onPause() {
        super.onPause();
        // Rewriting on pause means the stored time reflects the newest file present when the user
        // leaves the screen.
        File file = HelperMethods.getLatestFileFromDir(PsLiteTargetPath);
        if (file != null && file.isFile())
            getSharedPreferences("psLiteLatestFile", MODE_PRIVATE).edit().putLong("psLiteLatestFile", file.lastModified()).apply();
    }

    @Override
    protected void onResume() {
        if (mPsLiteActivity == null) mPsLiteActivity = this;
        // cancelAll removes every notification this app has posted, but only when
        // NotificationService reports a builder.
        if (NotificationService.getBuilder() != null)
        {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an onCreate that ended before the processor was created; release
        // closes its billing connection.
        if (mbp != null)
            mbp.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled in onCreate reports android.R.id.home; every other item is consumed
        // with no action.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    /**
     * Returns null before the first onCreate, and the field is not cleared in onDestroy.
     */
    public static PsLiteActivity getPsLiteActivity() { return mPsLiteActivity; }
}
