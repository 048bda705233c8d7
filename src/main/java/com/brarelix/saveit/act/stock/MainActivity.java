/*
 * Main screen activity that hosts two tab pages, a navigation drawer and the in-app purchase and
 * ad setup, all wired in order by onCreate. The image and video pages are two BaseFragment
 * instances over the same directory. The drawer items open OtherStatuses variants, settings or the
 * store page, or show purchase prompts. The shared BillingProcessor answers isPurchased for each
 * gated drawer item and for whether ads load. Its purchase callback checks the signed receipt with
 * VerifyPurchase before unlocking anything. A static reference to the instance last created or
 * resumed is exposed through getStaticContext.
 */
package com.brarelix.saveit.act.stock;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.brarelix.saveit.R;
import com.brarelix.saveit.adapter.Adapter;
import com.brarelix.saveit.adapter.ViewPagerAdapter;
import com.brarelix.saveit.frags.BaseFragment;
import com.brarelix.saveit.services.NotificationService;
import com.brarelix.saveit.utils.ui.CircularProgressBar;
import com.brarelix.saveit.utils.HelperMethods;
import com.brarelix.saveit.utils.ParallelSpaceUtils;
import com.brarelix.saveit.utils.VerifyPurchase;
import com.brarelix.saveit.utils.dialogs.AppSuggestionDialog;
import com.brarelix.saveit.utils.dialogs.RateAppDialog;
import com.brarelix.saveit.utils.update_helper.ScanUrlTask;
import com.brarelix.saveit.utils.update_helper.UpdateHelper;

public class MainActivity extends BaseActivity {

    /**
     * Custom intent action. When the launching intent carries it, onCreate reads the "whichTab"
     * extra to choose the starting page.
     */
    private static final String SHORTCUT = "com.brarelix.saveit.SHORTCUT";
    HelperMethods helperMethods;
    /**
     * Set just before the UNLOCK_PARALLEL_SPACE purchase starts: true from the ps_lite item, false
     * from ps. It is read when the purchase completes to choose the "psLite" or "ps" extra. Both
     * drawer items sell the same product ID, so this flag is the only record of which one began
     * the flow.
     */
    static boolean isLite;

    /**
     * Assigned in onCreate and again in onResume, so getStaticContext returns the instance most
     * recently created or resumed.
     */
    private static MainActivity mContext;

    /**
     * Both fragments are built in prepareFragments. They must exist before setupViewPager adds
     * them and before the page-change listener reads their actionMode.
     */
    private BaseFragment image, video;

    DrawerLayout mDrawerLayout;
    /**
     * Stays null when "rads" is already owned at startup, and is set back to null after a verified
     * "rads" purchase. The back-press paths check for null before using it.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Static flag set to true only when the interstitial's exit dialog throws and the drawer is
     * opened instead. onBackPressed reads it, closes the drawer and resets it.
     */
    static boolean isDrawerOpen;
    /**
     * Created and initialized in onCreate and released in onDestroy. Every ownership check in this
     * class goes through it, so the listeners and onBackPressed assume onCreate has already run.
     */
    BillingProcessor mBillingProcessor;
    /**
     * Product IDs passed to purchase and isPurchased. They also serve as case labels in
     * onProductPurchased, which compiles because each is a final String initialized with a
     * literal.
     */
    private final String REMOVE_ADS_PRODUCT_ID = "rads";
    private final String UNLOCK_BUSINESS_STATUSES = "business_statuses";
    private final String UNLOCK_PARALLEL_SPACE = "parallel_space";

    /**
     * Destroyed in onDestroy. After a "rads" purchase it is handed to removeAdView together with
     * its parent layout.
     */
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so getStaticContext already returns this instance for
        // any code that runs during the base class's onCreate.
        mContext = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        helperMethods = new HelperMethods(MainActivity.this);

        /* Translucent status bar if OS>=21 */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }

        // The defaults are notify on and auto_save off, so an install with no saved settings
        // starts the service.
        boolean notify = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", true);
        boolean autoSave = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_save", false);
        // The service is started at most once here: when isMyServiceRunning returns false and
        // either preference is true. The else-if branch is reached only when notify is false. For
        // example, notify=false, auto_save=true and not running takes the second branch and starts
        // it.
        if (!helperMethods.isMyServiceRunning(NotificationService.class) && notify) {

            startService(new Intent(this, NotificationService.class));

        } else if (!helperMethods.isMyServiceRunning(NotificationService.class) && autoSave) {

            startService(new Intent(this, NotificationService.class));

        }

        /* Initializing */
        final Toolbar toolbar = findViewById(R.id.toolbar);
        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        setSupportActionBar(toolbar);

        // Must run before setupViewPager, which adds the image and video fields to the adapter; in
        // the other order the adapter would receive nulls.
        prepareFragments();
        setupViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);

        final NavigationView navigationView = findViewById(R.id.nav_view);

        ImageView imageView = navigationView.getHeaderView(0).findViewById(R.id.app_logo);
        imageView.setImageResource(getAppropriateIcon());

        TextView versionNameText = navigationView.getHeaderView(0).findViewById(R.id.version);
        // If the package lookup fails, the version text keeps whatever the header layout gives it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            versionNameText.setText(String.format("Version: %s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            /* Do nothing*/
        }

        Intent intent = getIntent();
        // Only launches carrying the SHORTCUT action change the tab. Index 0 is Images and 1 is
        // Videos, matching the order in setupViewPager. A shortcut intent is assumed to carry a
        // "whichTab" string. Any value other than "image" or "video" leaves the pager on its
        // default page.
        if (intent != null && intent.getAction() != null)
            if (intent.getAction().equals(SHORTCUT)) {

                String whichTab = intent.getExtras().getString("whichTab");

                if (whichTab.equals("image")) {
                    /* Open Image Tab Fragment*/
                    viewPager.setCurrentItem(0, true);

                }

                if (whichTab.equals("video")) {
                    /* Open Video Tab Fragment*/
                    viewPager.setCurrentItem(1, true);

                }

            }

        // Final because the billing callback captures it to remove the banner after a "rads"
        // purchase.
        final RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        mAdView = findViewById(R.id.adView);

        helperMethods.CheckIfNewVersion(MainActivity.this);

        // The license key argument is null. The receipt check made here is the VerifyPurchase task
        // inside onProductPurchased.
        mBillingProcessor = new BillingProcessor(this, null, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull final String s, TransactionDetails transactionDetails) {

                // A non-cancelable progress dialog stays up until VerifyPurchase calls back, so
                // the screen can't be used while the check runs.
                @SuppressLint("InflateParams")
                View dialogView = View.inflate(MainActivity.this, R.layout.verify_purchase, null);
                CircularProgressBar circularProgressBar = dialogView.findViewById(R.id.progress);
                circularProgressBar.setProgressBarColor(HelperMethods.getPrimaryColor(MainActivity.this));

                final AlertDialog verifyPurchaseDialog = new AlertDialog.Builder(MainActivity.this)
                        .setCancelable(false).setView(dialogView).show();

                // VerifyPurchase gets the raw response data and its signature and runs
                // asynchronously through execute. Its callback dismisses the progress dialog in
                // both outcomes. On failure the product is consumed, so the same ID can be bought
                // again. On success, s holds the product ID and chooses the unlock action.
                new VerifyPurchase(transactionDetails.purchaseInfo.responseData, transactionDetails.purchaseInfo.signature, isPurchased -> {
                    verifyPurchaseDialog.dismiss();

                    if (!isPurchased) {

                        Toast.makeText(MainActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                        mBillingProcessor.consumePurchase(s);

                    } else {

                        switch (s) {
                            case UNLOCK_BUSINESS_STATUSES:
                                Intent i = new Intent(MainActivity.this, OtherStatuses.class);
                                i.putExtra("type", "business");
                                startActivity(i);
                                break;

                            case UNLOCK_PARALLEL_SPACE:
                                Intent ii = new Intent(MainActivity.this, OtherStatuses.class);
                                // Both drawer items buy the same product, so isLite chooses the
                                // variant. For example, starting from ps_lite set isLite to true,
                                // so "psLite" is sent.
                                if (!isLite) {
                                    ii.putExtra("type", "ps");
                                    startActivity(ii);
                                } else {
                                    ii.putExtra("type", "psLite");
                                    startActivity(ii);
                                }
                                break;

                            case REMOVE_ADS_PRODUCT_ID:
                                Toast.makeText(MainActivity.this, "Ads Removed Successfully!", Toast.LENGTH_SHORT).show();
                                helperMethods.removeAdView(relativeLayout, mAdView);
                                // Dropping the interstitial reference makes the null checks in
                                // onBackPressed skip showing or reloading it for the rest of this
                                // instance's life.
                                if (mInterstitialAd != null) mInterstitialAd = null;
                                break;
                        }
                    }
                }).execute();
            }

            // Billing errors, initialization and restored history are ignored. Ownership is only
            // ever read through isPurchased.
            @Override
            public void onBillingError(int i, Throwable throwable) {
                //Do Nothing
            }

            @Override
            public void onBillingInitialized() {
                //Do Nothing
            }

            @Override
            public void onPurchaseHistoryRestored() {
                //Do Nothing
            }
        });
        mBillingProcessor.initialize();

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's drawer icon to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

        };
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();
        mDrawerLayout.addDrawerListener(toggle);

        // Icons are tinted black by default and white under the dark theme, so they contrast with
        // the drawer background.
        int color = Color.BLACK;
        if (HelperMethods.isThemeDark(this)) color = Color.WHITE;
        navigationView.setItemIconTintList(ColorStateList.valueOf(color));

        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);
        // Home starts out checked. The listener returns true only for home, so no other item ever
        // becomes the checked one.
        navigationView.setCheckedItem(R.id.home);

        /* Finish any ActionMode while the pages are scrolled */
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Any scroll, even a partial swipe, ends selection mode on both pages. An action
                // mode started on one tab therefore never stays open over the other.
                if (image.actionMode != null) image.actionMode.finish();
                if (video.actionMode != null) video.actionMode.finish();

            }

            @Override
            public void onPageSelected(int position) {
                //Do Nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Do Nothing
            }
        });

        // Ads are set up only if "rads" is not owned according to the processor at this moment.
        // Otherwise the banner is removed and mInterstitialAd stays null.
        if (!mBillingProcessor.isPurchased(REMOVE_ADS_PRODUCT_ID)) {
            mInterstitialAd = new InterstitialAd(this);
            helperMethods.loadBannerAd(mAdView);

            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.setAdListener(new AdListener() {
                // The interstitial is shown from onBackPressed, so its close is followed by the
                // exit confirmation. "Stay" loads a new ad for the next back press. If building or
                // showing the dialog throws, the drawer opens and isDrawerOpen is set, so the next
                // back press takes the drawer branch of onBackPressed.
                @Override
                public void onAdClosed() {
                    try {
                        new AlertDialog.Builder(MainActivity.this).setMessage("Sure to exit App?")
                                .setPositiveButton("Exit", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            MainActivity.this.finish();
                        }).setNegativeButton("Stay", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }).create().show();
                    } catch (Exception ignored) {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.openDrawer(GravityCompat.START, true);
                            isDrawerOpen = true;

                        }

                    }

                }
            });
            // The first load. onBackPressed shows the ad only once isLoaded returns true.
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

        } else {
            helperMethods.removeAdView(relativeLayout, mAdView);

        }

        /*
         *
         * Rate dialog after at least 3 launches and 1 day
         * */
        RateAppDialog rateAppDialog = new RateAppDialog(this);
        rateAppDialog.setLaunchCount(3);
        rateAppDialog.setDays(1);

        rateAppDialog.start();

        /*
         *
         * To get launch at least 5 times and 2 days delay
         * */
        AppSuggestionDialog appSuggestionDialog = new AppSuggestionDialog(this);
        appSuggestionDialog.setLaunchCount(5);
        appSuggestionDialog.setDays(2);

        appSuggestionDialog.start();

        UpdateHelper upHelper = new UpdateHelper(this);
        // ScanUrlTask runs asynchronously, and only when isupdateAvailable returns false.
        if (!upHelper.isupdateAvailable()) new ScanUrlTask(this).execute();

    }

    /* Prepare Fragments*/
    private void prepareFragments() {

        /* For Images Tab*/
        image = new BaseFragment();

        /* For Videos Tab*/
        video = new BaseFragment();

        // Both fragments get the same directory under the external storage root. They differ only
        // in the notice preference key and the AdapterType.
        image.setActivity(this);
        image.setSharedPreferenceKey("show_notice_image");
        image.setDirectoryPath(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/WhatsApp/Media/.Statuses/");
        image.setStatusType(Adapter.AdapterType.IMAGE);

        video.setActivity(MainActivity.this);
        video.setSharedPreferenceKey("show_notice_video");
        video.setDirectoryPath(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/WhatsApp/Media/.Statuses/");
        video.setStatusType(Adapter.AdapterType.VIDEO);

    }

    /* Setup ViewPager*/
    private void setupViewPager(ViewPager viewPager) {

        // The order of the addFragment calls fixes the page indexes, 0 for Images and 1 for
        // Videos, which the shortcut handling in onCreate relies on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(image, "Images");
        adapter.addFragment(video, "Videos");
        viewPager.setAdapter(adapter);

    }

    /**
     * Every selection first closes the drawer. It then opens a screen, shows a purchase or info
     * dialog, or does nothing for home.
     */
    private final NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            closeDrawer();

            switch (item.getItemId()) {

                /* Handle Navigation Menu Clicks*/
                case R.id.home:
                    return true;

                // When the product is not owned, "Purchase" starts the billing flow. Its result
                // passes through onActivityResult to onProductPurchased, which opens OtherStatuses
                // after verification. When it is already owned, OtherStatuses opens at once with
                // type "business".
                case R.id.business:

                    if (!mBillingProcessor.isPurchased(UNLOCK_BUSINESS_STATUSES)) {

                        @SuppressLint("InflateParams")
                        View view = View.inflate(MainActivity.this, R.layout.buy_business_alert, null);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setView(view);
                        builder.setCancelable(false);
                        builder.setPositiveButton("Purchase", (dialog, which) -> {
                            mBillingProcessor.purchase(MainActivity.this, UNLOCK_BUSINESS_STATUSES);
                            dialog.dismiss();
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();

                    } else {

                        Intent i = new Intent(MainActivity.this, OtherStatuses.class);
                        i.putExtra("type", "business");
                        startActivity(i);

                    }

                    break;

                // This item opens OtherStatuses with no ownership check.
                case R.id.gb:
                    Intent intent = new Intent(MainActivity.this, OtherStatuses.class);
                    intent.putExtra("type", "gb");
                    startActivity(intent);

                    break;

                case R.id.ps:

                    if (!mBillingProcessor.isPurchased(UNLOCK_PARALLEL_SPACE)) {

                        ParallelSpaceUtils parallelSpaceUtils = new ParallelSpaceUtils(MainActivity.this);

                        parallelSpaceUtils.setCallback(dialog -> {

                            // isLite is set after purchase() launches the flow but before its
                            // result arrives, so onProductPurchased sees the value chosen here.
                            mBillingProcessor.purchase(MainActivity.this, UNLOCK_PARALLEL_SPACE);
                            isLite = false;
                            dialog.dismiss();

                        });
                        // The check answers only through dialogs. The purchase starts only through the
                        // callback set above.
                        parallelSpaceUtils.checkPsEnvironment();

                    } else {

                        Intent i = new Intent(MainActivity.this, OtherStatuses.class);
                        i.putExtra("type", "ps");
                        startActivity(i);

                    }

                    break;

                // Same flow as the ps item; only the flag value and the "psLite" extra differ.
                case R.id.ps_lite:

                    if (!mBillingProcessor.isPurchased(UNLOCK_PARALLEL_SPACE)) {

                        ParallelSpaceUtils parallelSpaceUtils = new ParallelSpaceUtils(MainActivity.this);

                        parallelSpaceUtils.setCallback(dialog -> {

                            mBillingProcessor.purchase(MainActivity.this, UNLOCK_PARALLEL_SPACE);
                            isLite = true;
                            dialog.dismiss();

                        });
                        parallelSpaceUtils.checkPsEnvironment();

                    } else {

                        Intent i = new Intent(MainActivity.this, OtherStatuses.class);
                        i.putExtra("type", "psLite");
                        startActivity(i);

                    }

                    break;

                case R.id.rads:

                    // The availability check does not end the case. The owned and not-owned checks
                    // below run regardless, and one of them shows its own dialog.
                    if (!BillingProcessor.isIabServiceAvailable(MainActivity.this)) {

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Error")
                                .setMessage("You cannot Purchase this because you are using an Older version of " +
                                        "Google PlayStore/Services... \n" +
                                        "Please upgrade Google Play Store / Services to the Latest Version")
                                .setPositiveButton("Okay", null)
                                .setCancelable(false).create().show();

                    }

                    if (mBillingProcessor.isPurchased(REMOVE_ADS_PRODUCT_ID)) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("You have already Removed Ads :) \nThanks!");
                        builder.setPositiveButton("Okay", null);
                        builder.create().show();

                    }

                    if (!mBillingProcessor.isPurchased(REMOVE_ADS_PRODUCT_ID)) {

                        @SuppressLint("InflateParams") final
                        View view = View.inflate(MainActivity.this, R.layout.remove_ads_alert, null);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setView(view);
                        builder.setCancelable(false);
                        builder.setPositiveButton("Remove Ads", (dialog, which) -> {
                            mBillingProcessor.purchase(MainActivity.this, REMOVE_ADS_PRODUCT_ID);
                            dialog.dismiss();
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();

                    }

                    break;

                case R.id.rate:

                    final String app_package = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package)));
                        Toast.makeText(MainActivity.this, "Thank You", Toast.LENGTH_LONG).show();

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "PlayStore not Installed or is Disabled!", Toast.LENGTH_SHORT).show();

                    }

                    break;

                case R.id.settings:

                    // This reuses the intent local declared in the gb case. Switch cases share one
                    // scope, so it is assigned here before use.
                    intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);

                    break;
            }

            // Returning false for every item except home leaves the checked item unchanged.
            return false;
        }

        private void consumeRadsPurchase(DialogInterface dialog, int ignored) {
            mBillingProcessor.consumePurchase(REMOVE_ADS_PRODUCT_ID);
            ((RelativeLayout) findViewById(R.id.relativeLayout)).addView(mAdView);
            dialog.dismiss();
        }

    };

    /**
     * Animates the start drawer closed. It needs mDrawerLayout, which onCreate assigns.
     */
    final void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // purchase() delivers its result here, so the BillingProcessor sees it first. Only results
        // it does not handle reach the superclass.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // While ads are not removed, a loaded interstitial is shown and its onAdClosed listener
        // brings up the exit confirmation. Without a loaded ad the confirmation appears directly.
        if (!mBillingProcessor.isPurchased(REMOVE_ADS_PRODUCT_ID)) {

            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

                mInterstitialAd.show();

            } else {

                new AlertDialog.Builder(this).setMessage("Sure to exit App?")
                        .setCancelable(false).setPositiveButton("Exit", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            MainActivity.this.finish();
                }).setNegativeButton("Stay", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    if (mInterstitialAd != null)
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }).create().show();

            }

            // isDrawerOpen is true only after the interstitial's dialog threw and the drawer was
            // opened instead. Here the drawer is closed, the flag cleared and a confirmation
            // shown.
            if (isDrawerOpen) {

                closeDrawer();
                isDrawerOpen = false;

                new AlertDialog.Builder(this).setMessage("Sure to exit App?")
                        .setCancelable(false).setPositiveButton("Exit", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            MainActivity.this.finish();
                }).setNegativeButton("Stay", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    if (mInterstitialAd != null)
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }).create().show();

            }

        } else {

            // With "rads" owned, back always asks for confirmation before finishing.
            new AlertDialog.Builder(this).setMessage("Sure to exit App?")
                    .setCancelable(false).setPositiveButton("Exit", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        MainActivity.this.finish();
            }).setNegativeButton("Stay", (dialogInterface, i) -> {
                dialogInterface.dismiss();
                if (mInterstitialAd != null)
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }).create().show();

        }

    }

    @Override
    protected void onResume() {
        // cancelAll clears every notification this app has posted, each time the activity returns
        // to the foreground.
        mContext = this;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        super.onResume();

    }

    /**
     * Returns the instance last assigned in onCreate or onResume. It is null until the first
     * onCreate runs.
     */
    public static MainActivity getStaticContext() {

        return mContext;

    }

    @Override
    public void onDestroy() {

        // The null checks let onDestroy run even if onCreate never reached these assignments.
        if (mBillingProcessor != null) mBillingProcessor.release();
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "tut" shows a help layout in a dialog, and "share" opens a chooser with a plain-text
        // message. The method returns true for any item, handled or not, so none falls through to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.tut:
                @SuppressLint("InflateParams")
                View view = View.inflate(this, R.layout.tut, null);
                new AlertDialog.Builder(this).setView(view)
                        .setTitle("How To Use?").setPositiveButton("Ok!", (dialog, which) ->
                                dialog.dismiss()).create().show();
                break;

            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Status Saver App");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Try this Awesome App 'Status Saver' which helps you in Saving all " +
                        "the WhatsApp Statuses ..! \nhttps://play.google.com/store/apps/details?id=com.brarelix.saveit");
                startActivity(Intent.createChooser(shareIntent, "Share Via"));
                break;
        }
        return true;
    }

}
