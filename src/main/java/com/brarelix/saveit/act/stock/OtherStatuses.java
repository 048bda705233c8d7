/*
 * Shows the image and video statuses of one alternate status folder in two tabs; the folder is
 * picked by the "type" intent extra. onCreate chooses the title, the ad handling, the purchase
 * gate, the folder path and the two notice preference keys for that type. prepareFragments then
 * builds two BaseFragment instances on the same folder, and setupBusinessViewPager places them in
 * a ViewPager tied to the TabLayout. A page listener closes any open action mode in either tab
 * while swiping. The current instance is kept in a static field read through getStaticContext, and
 * the BillingProcessor opened in onCreate is released in onDestroy.
 */
package com.brarelix.saveit.act.stock;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.brarelix.saveit.R;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.adapter.ViewPagerAdapter;
import com.brarelix.saveit.frags.BaseFragment;
import com.brarelix.saveit.utils.HelperMethods;

public class OtherStatuses extends BaseActivity {
    private CoordinatorLayout coLayout;
    private String path;
    private Snackbar snacky;
    private BillingProcessor mbp;

    /**
     * Holds the most recently created or resumed instance, for code that reaches this screen
     * through getStaticContext.
     */
    private static OtherStatuses mContext;
    private final String UNLOCK_BUSINESS_STATUSES = "business_statuses";
    private final String UNLOCK_PARALLEL_SPACE = "parallel_space";

    private BaseFragment image;
    private BaseFragment video;
    private String imageSharedPref;
    private String videoSharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static reference is already set while the base
        // class runs its own setup.
        mContext = OtherStatuses.this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_tabs);

        HelperMethods helpers = new HelperMethods(this);
        // The billing processor is used only for the isPurchased checks in the switch below, and
        // it is released in onDestroy.
        mbp = new BillingProcessor(this, null, null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        RelativeLayout rl = findViewById(R.id.relativeLayout);
        AdView adView = findViewById(R.id.adView);
        // Must be found before the switch, because showSnackBar anchors its snackbar to this
        // layout.
        coLayout=findViewById(R.id.coordinator);

        TabLayout tabLayout = findViewById(R.id.business_tabs);
        ViewPager viewPager = findViewById(R.id.business_viewpager);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must be present and must be one of "business", "gb", "ps" or "psLite". Any
        // other value matches no case and leaves path and both preference keys null.
        String type=getIntent().getExtras().getString("type");
        switch (type){
            case "business":
                getSupportActionBar().setTitle("Business Statuses");
                rl.removeView(adView);//Hide Ads from Business Statuses
                // finish() only schedules the close, so when the product is not owned the rest of
                // onCreate still runs and the fragments and pager are still set up before the
                // activity goes away.
                if(!mbp.isPurchased(UNLOCK_BUSINESS_STATUSES)){
                    Toast.makeText(this,"Please 'Unlock' Business Statuses by Purchasing!",Toast.LENGTH_SHORT).show();
                    finish();//Close the Activity
                    overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                }
                if(!helpers.isBusinessInstalled()){showSnackBar("Business App not Installed!");} //Alert for Business App not Installed
                path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp Business/Media/.Statuses/";
                imageSharedPref = "business_show_notice_image";
                videoSharedPref = "business_show_notice_video";
                break;
            case "gb":
                    getSupportActionBar().setTitle("GB Statuses");
                    if(!helpers.isGBInstalled()){showSnackBar("G.B App not Installed!");} //Alert for GB App not Installed
                    // For this type, ads are shown unless the "rads" product is owned. snacky is
                    // non-null here only when the not-installed snackbar above was shown.
                    if(!mbp.isPurchased("rads")){
                        helpers.initAdsAndLoadBannerAd(adView,snacky);
                    } else {
                        helpers.removeAdView(rl,adView);
                    }
                    path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/GBWhatsApp/Media/.Statuses/";
                    imageSharedPref = "gb_show_notice_image";
                    videoSharedPref = "gb_show_notice_video";
                    break;
                // The "ps" and "psLite" cases share the UNLOCK_PARALLEL_SPACE product and differ
                // only in title, folder and preference keys.
                case "ps":
                    getSupportActionBar().setTitle("Parallel Space Statuses");
                    rl.removeView(adView);
                    if(!mbp.isPurchased(UNLOCK_PARALLEL_SPACE)){
                        Toast.makeText(this,"Please 'Unlock' Parallel Space Statuses by Purchasing!",Toast.LENGTH_SHORT).show();
                        finish();
                        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                    }
                    path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/parallel_intl/0/WhatsApp/Media/.Statuses";
                    imageSharedPref = "ps_show_notice_image";
                    videoSharedPref = "ps_show_notice_video";
                    break;
                case "psLite":
                    getSupportActionBar().setTitle("P.S Lite Statuses");
                    rl.removeView(adView);
                    if(!mbp.isPurchased(UNLOCK_PARALLEL_SPACE)){
                        Toast.makeText(this,"Please 'Unlock' Parallel Space Statuses by Purchasing!",Toast.LENGTH_SHORT).show();
                        finish();
                        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                    }
                    path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/parallel_lite/0/WhatsApp/Media/.Statuses";
                    imageSharedPref = "psLite_show_notice_image";
                    videoSharedPref = "psLite_show_notice_video";
                    break;
            }

        // Must run before the pager setup and the page listener, which both use the image and
        // video fields.
        prepareFragments(path, imageSharedPref, videoSharedPref);

        setupBusinessViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every scroll step, so as soon as a swipe starts, an open selection
                // action mode in either tab is finished instead of staying over the other tab.
                if(image.actionMode!=null){ image.actionMode.finish();}
                if(video.actionMode!=null){ video.actionMode.finish();}
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Both fragments get the same folder, the same host activity and the same activity name. They
     * differ only in the notice preference key and the AdapterType each is given.
     */
    private void prepareFragments(String path, String imageSharedPref, String videoSharedPref){
        image = new BaseFragment();
        video = new BaseFragment();

        image.setActivity(OtherStatuses.this);
        image.setActivityName(OtherStatuses.class.getSimpleName());
        image.setSharedPreferenceKey(imageSharedPref);
        image.setDirectoryPath(path);
        image.setStatusType(Adapter.AdapterType.IMAGE);

        video.setActivity(OtherStatuses.this);
        video.setActivityName(OtherStatuses.class.getSimpleName());
        video.setSharedPreferenceKey(videoSharedPref);
        video.setDirectoryPath(path);
        video.setStatusType(Adapter.AdapterType.VIDEO);
    }


    private void setupBusinessViewPager(ViewPager viewPager) {
        // The fragments are handed to the adapter images first, then videos, together with the
        // titles that the tabs use once setupWithViewPager links them.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(image, "Images");
        adapter.addFragment(video, "Videos");
        viewPager.setAdapter(adapter);
    }

    private void showSnackBar(String msg){
        // LENGTH_INDEFINITE keeps the message up until it is dismissed or replaced. Storing it in
        // snacky lets the "gb" branch pass it on to the ad setup.
        snacky = Snackbar.make(coLayout, msg, Snackbar.LENGTH_INDEFINITE);
        View sbView = snacky.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        sbView.setBackgroundColor(HelperMethods.getAccentColor(this));
        textView.setTypeface(Typeface.SERIF);
        snacky.show();
    }

    @Override
    protected void onResume() {
        // Reset on each resume so that getStaticContext points to the instance now in front.
        mContext = OtherStatuses.this;
        NotificationManager nm = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, once the screen comes back to the front.
        nm.cancelAll();
        super.onResume();
    }

    public static OtherStatuses getStaticContext(){
        return mContext;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mbp != null) {mbp.release();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; returning true still lets the options menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled because the method always returns true, but only the
        // home arrow closes the screen with the slide animation.
        if(item.getItemId() == android.R.id.home){ //Back Button pressed
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the slide transition replaces the default one for the
        // finishing activity.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
