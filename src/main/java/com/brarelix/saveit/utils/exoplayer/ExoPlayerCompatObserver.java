/*
 * Passes lifecycle events on to the player held by an ExoPlayerCompat. A resume starts playback
 * and refreshes the player view's controls, a pause stops playback, and a destroy releases the
 * player. The owner's exoPlayer field is shared state: it is read on every event and set to null
 * on ON_DESTROY, so any later resume or pause finds no player and changes nothing.
 */
package com.brarelix.saveit.utils.exoplayer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import compat.ExoPlayerCompat;

import playback.PlaybackBase;
import playback.PlaybackHandle;
import playback.ReleasablePlayer;

import playerui.PlayerControls;

/**
 * A [LifecycleObserver] that pauses, resumes and releases the player of an [ExoPlayerCompat].
 * Just add the observer and done.
 */
public final class ExoPlayerCompatObserver implements LifecycleEventObserver {
    public final ExoPlayerCompat owner;

    public ExoPlayerCompatObserver(ExoPlayerCompat owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // This stays false when there is no player, so a missing player still takes the resume
        // branch, which then only refreshes the controls.
        boolean alreadyPlaying = false;
        switch (event) {
            case ON_RESUME:
                if (this.owner.exoPlayer != null) {
                    PlaybackHandle mediaPlayer = this.owner.exoPlayer;
                    if (mediaPlayer != null && ((PlaybackBase) mediaPlayer).isPlaying()) {
                        alreadyPlaying = true;
                    }
                }
                // When playback is already running, neither setPlaying nor the controls refresh
                // happens.
                if (!alreadyPlaying) {
                    PlaybackHandle mediaPlayer = this.owner.exoPlayer;
                    if (mediaPlayer != null) ((PlaybackBase) mediaPlayer).setPlaying(true);
                    StyledPlayerView exoPlayerView = this.owner.exoPlayerView;
                    if (exoPlayerView != null) {
                        PlayerControls controls = exoPlayerView.j;
                        // The view may hold no controls, so update is called only when they exist.
                        if (controls != null) controls.update();
                    }
                }
                return;
            case ON_PAUSE:
                PlaybackHandle mediaPlayer = this.owner.exoPlayer;
                if (mediaPlayer != null) ((PlaybackBase) mediaPlayer).setPlaying(false);
                return;
            case ON_DESTROY:
                ReleasablePlayer exoPlayer = this.owner.exoPlayer;
                if (exoPlayer != null) exoPlayer.release();
                // Clearing the field after release keeps later events from reaching a player that
                // has already been released.
                this.owner.exoPlayer = null;
                return;
            default:
        }
    }
}
