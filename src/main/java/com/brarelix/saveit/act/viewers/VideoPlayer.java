/*
 * Plays the video files named in the "list" intent extra as one ExoPlayer playlist, starting at
 * the window given by "position", and offers floating-menu actions to save, send to a fixed
 * messaging package, delete or share the video now playing. listPaths and mediaSource are kept
 * parallel, so index i in both names the same file, and player.getCurrentWindowIndex selects the
 * file for every action; a delete removes from both at the same index. Audio focus is requested at
 * creation only when other audio is playing, and onPause pauses playback and abandons focus.
 * onDestroy releases the player, and the static sendResult flag becomes RESULT_OK on finish or
 * Back.
 */
package com.brarelix.saveit.act.viewers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.brarelix.saveit.R;
import com.brarelix.saveit.ui.DefaultTimeBar;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class VideoPlayer extends AppCompatActivity {

    /**
     * Kept so that onPause can abandon the focus requested in onCreate.
     */
    private AudioManager audioManager;
    /**
     * Built in onCreate and released in onDestroy. Its current window index is the playlist index
     * that all actions use.
     */
    private SimpleExoPlayer player;
    private HelperMethods helperMethods;
    private FloatingActionMenu menu;
    /**
     * Static and shared by every instance of this screen. onCreate resets it, and pressing Delete
     * sets it so setResultIfDeleted returns RESULT_OK.
     */
    private static boolean sendResult;

    /**
     * One child source per path, added in listPaths order.
     */
    private ConcatenatingMediaSource mediaSource;
    /**
     * Paths in playlist order. It is read from the intent on every creation, so a recreated screen
     * starts again from the full list.
     */
    private ArrayList<String> listPaths;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vimo_act);
        // It is reset on every creation, including a recreation, because nothing is restored from
        // savedInstanceState.
        sendResult = false;

        helperMethods = new HelperMethods(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested only when other audio is already playing, so that audio is asked to
        // stop or duck. No listener is registered for later focus changes.
        if (audioManager.isMusicActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build());
            } else {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().hide();

        Intent intent = getIntent();
        Bundle bundleData = intent.getExtras();
        listPaths = intent.getStringArrayListExtra("list");
        // getExtras must be non-null. A missing "position" reads as 0 and starts at the first
        // video.
        int current = bundleData.getInt("position");

        /* Attach the Accent Colors */
        int accent = HelperMethods.getAccentColor(this);

        DefaultTimeBar timeBar = findViewById(R.id.exo_progress);

        timeBar.setScrubberColor(accent);
        timeBar.setPlayedColor(accent);
        timeBar.setUnplayedColor(Color.WHITE);
        timeBar.setBufferedColor(Color.WHITE);

        menu = findViewById(R.id.menu);
        // The menu button starts hidden and is toggled by the controller visibility listener
        // below.
        menu.hideMenuButton(false);
        FloatingActionButton saveButton = findViewById(R.id.save);
        FloatingActionButton repButton = findViewById(R.id.rep);
        FloatingActionButton dltButton = findViewById(R.id.dlt);
        FloatingActionButton shareButton = findViewById(R.id.share);

        menu.setMenuButtonColorNormal(accent);

        saveButton.setColorNormal(accent);
        repButton.setColorNormal(accent);
        dltButton.setColorNormal(accent);
        shareButton.setColorNormal(accent);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        mediaSource = new ConcatenatingMediaSource();
        // Adding in list order makes window index i match listPaths index i. This is what
        // getFilePos relies on.
        for (int i = 0; i < listPaths.size(); i++) {
            mediaSource.addMediaSource(buildMediaSource(Uri.fromFile(new File(listPaths.get(i)))));
        }
        player =
                new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        // Seeking before prepare sets the starting window, so playback begins at the video at
        // "position" from 0 ms rather than at the first one (prepare must not reset the position).
        player.seekTo(current, 0);
        player.prepare(mediaSource, false, false);
        // Playback starts as soon as the first window is buffered.
        player.setPlayWhenReady(true);

        PlayerView playerView = findViewById(R.id.player);
        playerView.setPlayer(player);
        // The screen stays on while the player view is shown.
        playerView.setKeepScreenOn(true);
        playerView.requestFocus();
        // The menu button and the playback controls alternate: the button appears with animation
        // when the controls hide, and disappears at once when they show.
        playerView.setControllerVisibilityListener(visibility -> {
            if (visibility == View.GONE) {
                menu.showMenuButton(true);
            } else {
                menu.hideMenuButton(false);
            }
        });

        boolean delBool = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deleteFab", true);
        boolean autoHide = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hide_fab_menu", true);
        // The Delete button follows the same preference as the image screen, shown unless
        // "deleteFab" is false.
        if (!delBool){
            dltButton.setVisibility(View.GONE);
        } else {
            dltButton.setVisibility(View.VISIBLE);
        }

        saveButton.setOnClickListener(view -> {
            try {
                // The file is the one behind the playing window. A failed transfer is reported
                // with a toast.
                helperMethods.transfer(getFilePos(player.getCurrentWindowIndex()));
                Toast.makeText(VideoPlayer.this, "Video Saved to Gallery :)", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(VideoPlayer.this, "There was aProblem in Saving this Status :(", Toast.LENGTH_SHORT).show();
            }
            if (autoHide) menu.close(true);
        });
        repButton.setOnClickListener(view -> {
            Uri uri;
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.setPackage("com.whatsapp");
            intent1.setType("video/*");
            // Content Uri with a read grant on N and later, file Uri before, as in the share
            // action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        VideoPlayer.this,
                        getApplicationContext().getPackageName() + ".provider",
                        getFilePos(player.getCurrentWindowIndex()));
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(getFilePos(player.getCurrentWindowIndex()));
            }
            // If the target package is not installed, startActivity throws, a toast is shown, and
            // the menu is left open.
            try {
                intent1.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(intent1);
                if (autoHide) menu.close(true);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(VideoPlayer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
            }
        });
        dltButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayer.this);
            builder.setMessage("Sure to Delete this Video?")
                    .setNegativeButton("Nope", (dialog, id) -> {
                        dialog.dismiss();
                        if (autoHide) menu.close(true);
                    }).setPositiveButton("Delete", (dialog, i) -> {
                // Set before the delete attempt, so even a failed delete returns RESULT_OK.
                sendResult = true;
                // This value is used only for the last-item test. The later calls read the window
                // index again.
                int currentPosition = player.getCurrentWindowIndex();
                if (listPaths.size() != 0) {
                    // Only one video, and it is playing: delete it and finish. With 4 videos
                    // playing index 3, the else branch instead removes index 3 from both the
                    // playlist and the list, and the screen stays open.
                    if (listPaths.size() == 1 && currentPosition == listPaths.size() - 1) {
                        try {
                            // The file is deleted first. If forceDelete throws, neither the media
                            // source nor the path is removed, so both stay aligned with each
                            // other.
                            FileUtils.forceDelete(getFilePos(player.getCurrentWindowIndex()));

                            mediaSource.removeMediaSource(player.getCurrentWindowIndex());
                            listPaths.remove(player.getCurrentWindowIndex());
                            Toast.makeText(VideoPlayer.this, "Video Deleted", Toast.LENGTH_SHORT).show();
                            setResultIfDeleted();
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        } catch (IOException e) {
                            Toast.makeText(VideoPlayer.this, "There was Problem in deleting this Status", Toast.LENGTH_SHORT).show();
                            setResultIfDeleted();
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    } else {
                        try {
                            FileUtils.forceDelete(getFilePos(player.getCurrentWindowIndex()));
                            mediaSource.removeMediaSource(player.getCurrentWindowIndex());
                            listPaths.remove(player.getCurrentWindowIndex());
                            Toast.makeText(VideoPlayer.this, "Video Deleted", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            Toast.makeText(VideoPlayer.this, "There was Problem in deleting this Status", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    setResultIfDeleted();
                    finish();
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
                if (autoHide) menu.close(true);
            });
            AlertDialog delDialog = builder.create();
            delDialog.show();
            // Buttons exist only after show(), so the colours are applied here.
            delDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accent);
            delDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accent);

        });
        // The same version split as the other actions. The chooser lets the user pick any app that
        // accepts a video stream.
        shareButton.setOnClickListener(view -> {
            Uri uri;
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.setType("video/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(VideoPlayer.this,
                        getApplicationContext().getPackageName() + ".provider",
                        getFilePos(player.getCurrentWindowIndex()));
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.parse("file://" + getFilePos(player.getCurrentWindowIndex()).getAbsolutePath());
            }
            intent1.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent1, "Share Video Via"));
            if (autoHide) menu.close(true);
        });
    }

    /**
     * Returns a ProgressiveMediaSource for the given file Uri.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // A new data source factory and extractors factory are made for each path. The progressive
        // source reads a single file with the default extractors.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayer"));
        DefaultExtractorsFactory extractorsFactory =
                new DefaultExtractorsFactory();
        return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }

    //Shortcut to get the File
    private File getFilePos(int pos) {
        // Throws IndexOutOfBoundsException if the window index passes the end of listPaths.
        return new File(listPaths.get(pos));
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity. Otherwise the default
        // RESULT_CANCELED is returned.
        setResultIfDeleted();
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void setResultIfDeleted() {
        if (sendResult) {
            setResult(Activity.RESULT_OK, new Intent());
        }
    }

    /**
     * Playback is paused without releasing the player, so the position is kept. Nothing in this
     * class sets playWhenReady back to true, so the video stays paused after returning.
     */
    @Override
    protected void onPause() {
        if(player != null){
            player.setPlayWhenReady(false);
        }
        super.onPause();
        // Focus is abandoned through the API that matches the version check used when it was
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build());
        } else {
            audioManager.abandonAudioFocus(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // The player is released only here. After this the activity must not use it.
            player.release();
        }
        super.onDestroy();
    }
}
