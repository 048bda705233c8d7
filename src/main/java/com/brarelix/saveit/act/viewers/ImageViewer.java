/*
 * Displays a swipeable, zoomable set of image files whose paths arrive in the "list" intent extra,
 * starting at the "position" extra, with a floating menu that saves, sets as, sends to a fixed
 * messaging package, deletes or shares the image on the current page. The activity's list and the
 * adapter's images are one ArrayList object, so removing a page through the adapter also removes
 * the path that getFilePos reads, and indexes stay aligned. A delete calls remove and then update,
 * and because getItemPosition always answers POSITION_NONE, every page is rebuilt from the
 * shortened list. The static sendResult flag records that Delete was pressed, and
 * setResultIfDeleted turns it into RESULT_OK when the screen finishes or Back is pressed.
 */
package com.brarelix.saveit.act.viewers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.brarelix.saveit.R;
import com.brarelix.saveit.ui.HackyViewPager;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ImageViewer extends AppCompatActivity {

    /**
     * Its current item is the index every menu action passes to getFilePos, so the file acted on
     * is always the one on screen.
     */
    private HackyViewPager pager;
    /**
     * Static, so it is shared by every instance of this screen. onCreate resets it to false (or to
     * the saved value when the screen is recreated), and it turns true once Delete is pressed,
     * which makes setResultIfDeleted report RESULT_OK.
     */
    private static boolean sendResult;

    /**
     * File paths, one per page in pager order. It is the same object the adapter holds, it shrinks
     * on each successful delete, and onSaveInstanceState stores it.
     */
    private ArrayList<String> list;
    private HelperMethods helperMethods;
    private FloatingActionMenu floatingMenu;
    private ImagePagerAdapter imagePagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img);
        // A fresh launch clears the static flag so that a Delete on an earlier screen is not
        // reported again. A recreated screen takes back its saved value so that a deletion made
        // before recreation still yields RESULT_OK.
        sendResult = savedInstanceState != null && savedInstanceState.getBoolean("sendResult");

        helperMethods = new HelperMethods(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is non-null
        // here. The bar is then hidden, and the floating menu carries every action.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().hide();

        Intent intent = getIntent();
        // getExtras must be non-null. A missing "position" reads as 0.
        int pos = intent.getExtras().getInt("position");
        // A recreated screen keeps the list as it was, without the images deleted before.
        list = savedInstanceState != null ? savedInstanceState.getStringArrayList("list") : intent.getStringArrayListExtra("list");
        int accent = HelperMethods.getAccentColor(this);

        floatingMenu = findViewById(R.id.menu);
        FloatingActionButton saveButton = findViewById(R.id.save);
        FloatingActionButton wallButton = findViewById(R.id.wall);
        FloatingActionButton repButton = findViewById(R.id.rep);
        FloatingActionButton dltButton = findViewById(R.id.dlt);
        FloatingActionButton shareButton = findViewById(R.id.share);

        floatingMenu.setMenuButtonColorNormal(accent);
        saveButton.setColorNormal(accent);
        wallButton.setColorNormal(accent);
        repButton.setColorNormal(accent);
        dltButton.setColorNormal(accent);
        shareButton.setColorNormal(accent);

        pager = findViewById(R.id.pager);
        // Passing list itself rather than a copy keeps the adapter and getFilePos reading the same
        // entries after removals.
        imagePagerAdapter = new ImagePagerAdapter(ImageViewer.this, list);
        pager.setAdapter(imagePagerAdapter);
        // ViewPager clamps an out-of-range index into 0..count-1. The start index always comes
        // from the intent, even when list was restored from saved state.
        pager.setCurrentItem(pos);

        // Both preferences default to true: the Delete button is shown, and the menu closes after
        // an action.
        boolean delBool = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deleteFab", true);
        boolean autoHide = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hide_fab_menu", true);
        if (!delBool){
            dltButton.setVisibility(View.GONE);
        } else {
            dltButton.setVisibility(View.VISIBLE);
        }

        saveButton.setOnClickListener(view -> {
            try {
                // The file on the current page is handed to transfer. An IOException from it is
                // reported with a toast instead of ending the screen.
                helperMethods.transfer(getFilePos(pager.getCurrentItem()));
                Toast.makeText(ImageViewer.this, "Image Saved to Gallery :)", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ImageViewer.this, "There was a Problem in Saving this Status :(", Toast.LENGTH_SHORT).show();
            }
            if (autoHide) floatingMenu.close(true);

        });
        wallButton.setOnClickListener(view -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(
                        ImageViewer.this,
                        getApplicationContext().getPackageName() + ".provider",
                        getFilePos(pager.getCurrentItem()));
                // ACTION_ATTACH_DATA with a chooser lets the user pick an app that uses the image,
                // for example as wallpaper.
                Intent intent1 = new Intent(Intent.ACTION_ATTACH_DATA);
                intent1.setDataAndType(uri, "image/*");
                intent1.putExtra("mimeType", "image/*");
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent1, "Set as: "));
                if (autoHide) floatingMenu.close(true);

            } else {
                Uri uri = Uri.parse("file://" + getFilePos(pager.getCurrentItem()).getAbsolutePath());
                Intent intent1 = new Intent(Intent.ACTION_ATTACH_DATA);
                intent1.setDataAndType(uri, "image/*");
                intent1.putExtra("mimeType", "image/*");
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent1, "Set as: "));
                if (autoHide) floatingMenu.close(true);

            }
        });
        // setPackage targets a single app. If that app is absent, startActivity throws
        // ActivityNotFoundException, a toast is shown, and the menu stays open because the close
        // call is skipped.
        repButton.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final Uri uri = FileProvider.getUriForFile(
                        ImageViewer.this,
                        getPackageName() + ".provider",
                        getFilePos(pager.getCurrentItem()));
                try {
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setType("image/*");
                    intent1.setPackage("com.whatsapp");
                    intent1.putExtra(Intent.EXTRA_STREAM, uri);
                    intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent1);
                    if (autoHide) floatingMenu.close(true);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ImageViewer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();

                }
            } else {
                Uri uri = Uri.parse("file://" + getFilePos(pager.getCurrentItem()).getAbsolutePath());
                try {
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setType("image/*");
                    intent1.setPackage("com.whatsapp");
                    intent1.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent1);
                    if (autoHide) floatingMenu.close(true);

                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(ImageViewer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The delete runs only after the user confirms in the dialog. Nope just dismisses it.
        dltButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this);
            builder.setMessage("Sure to Delete this Image?")
                    .setNegativeButton("Nope", (dialog, id) -> {
                        dialog.dismiss();
                        if (autoHide) floatingMenu.close(true);

                    }).setPositiveButton("Delete", (dialog, i) -> {
                        // The flag is set before the file is touched, so even a failed delete
                        // makes the screen return RESULT_OK.
                        sendResult = true;
                        int count = imagePagerAdapter.getCount();
                        if (count != 0) {
                            // This branch covers the only remaining image (count 1, current item
                            // 0): after deleting it the screen finishes. With count 3 and current
                            // 2, the else branch runs instead, removes index 2, and the pager
                            // moves to index 1.
                            if (imagePagerAdapter.getCount() == 1 && pager.getCurrentItem() == imagePagerAdapter.getCount() - 1) {
                                try {
                                    FileUtils.forceDelete(getFilePos(pager.getCurrentItem()));
                                    // The path is removed only after forceDelete succeeds. If it
                                    // throws, the list still matches the files on disk.
                                    imagePagerAdapter.remove(pager.getCurrentItem());
                                    imagePagerAdapter.update();
                                    Toast.makeText(ImageViewer.this, "Image Deleted", Toast.LENGTH_SHORT).show();
                                    setResultIfDeleted();
                                    finish();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                } catch (IOException e) {
                                    Toast.makeText(ImageViewer.this, "There was a Problem in deleting this Status", Toast.LENGTH_SHORT).show();
                                    setResultIfDeleted();
                                    finish();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                                }
                            } else {
                                try {
                                    FileUtils.forceDelete(getFilePos(pager.getCurrentItem()));
                                    imagePagerAdapter.remove(pager.getCurrentItem());
                                    imagePagerAdapter.update();
                                    Toast.makeText(ImageViewer.this, "Image Deleted", Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    Toast.makeText(ImageViewer.this, "There was a Problem in deleting this Status", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            setResultIfDeleted();
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                        if (autoHide) floatingMenu.close(true);

                    });
            AlertDialog delDialog = builder.create();
            delDialog.show();
            // The dialog buttons exist only once the dialog is shown, so the colours must be
            // applied after show().
            delDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accent);
            delDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accent);
        });
        shareButton.setOnClickListener(view -> {
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        ImageViewer.this,
                        getPackageName() + ".provider",
                        getFilePos(pager.getCurrentItem()));
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.parse("file://" + getFilePos(pager.getCurrentItem()).getAbsolutePath());
            }
            intent1.setType("image/*");
            intent1.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent1, "Share Image Via"));
            if (autoHide) floatingMenu.close(true);
        });
    }

    /**
     * Pages are built on demand from images. Together, remove and update are the only way the page
     * count changes.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private final List<String> images;
        private final Context context;

        ImagePagerAdapter(Context context, List<String> images) {
            this.images = images;
            this.context = context;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each call makes a new zoomable PhotoView. Glide loads the file into it
            // asynchronously, so the page appears before the bitmap.
            PhotoView photoView = new PhotoView(context);
            photoView.setZoomable(true);
            Glide.with(context).load(new File(images.get(position))).into(photoView);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // object is the PhotoView returned by instantiateItem, so it can be removed from the
            // container directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Read by the delete handler to detect the last remaining image.
            return images.size();
        }

        void remove(int position) {
            // Removes from the list shared with the activity, so list shrinks too.
            images.remove(position);
        }

        void update() {
            // Must follow remove, or the pager keeps a count that no longer matches images.
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Treating every page as gone makes the pager destroy and re-create visible pages on
            // each notifyDataSetChanged, so a page never keeps the image of a removed index.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    //Shortcut to get the File
    private File getFilePos(int pos) {
        // Indexes the shared list, so it throws IndexOutOfBoundsException if pos is outside
        // 0..size-1.
        return new File(list.get(pos));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current list means a recreated screen does not show images that were already
        // deleted.
        outState.putBoolean("sendResult", sendResult);
        outState.putStringArrayList("list", list);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity. Without a
        // deletion, the activity's default RESULT_CANCELED stands.
        setResultIfDeleted();
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void setResultIfDeleted() {
        if (sendResult) {
            setResult(Activity.RESULT_OK, new Intent());
        }
    }
}
