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
        int i = 0;
        Enum enumValue = event;
        // Cases match Lifecycle.Event ordinals (2 ON_RESUME, 3 ON_PAUSE, 5 ON_DESTROY), so they
        // depend on the enum's declaration order.
        switch (enumValue.ordinal()) {
            case 2: //ON_RESUME
                if (this.owner.exoPlayer != null) {
                    PlaybackHandle mediaPlayer = this.owner.exoPlayer;
                    if (mediaPlayer != null && ((PlaybackBase) mediaPlayer).isPlaying()) {
                        // Already playing: skip restarting playback and refreshing the controls.
                        i = 1;
                    }
                }
                if (i == 0) {
                    PlaybackHandle mediaPlayer2 = this.owner.exoPlayer;
                    if (mediaPlayer2 != null) ((PlaybackBase) mediaPlayer2).setPlaying(true);
                    // After playback restarts, the controls of the player view are updated.
                    StyledPlayerView exoPlayerView = this.owner.exoPlayerView;
                    if (exoPlayerView != null) {
                        PlayerControls controls = exoPlayerView.j;
                        if (controls != null) controls.update();
                    }
                }
                return;
            case 3: //ON_PAUSE
                PlaybackHandle mediaPlayer3 = this.owner.exoPlayer;
                if (mediaPlayer3 != null) ((PlaybackBase) mediaPlayer3).setPlaying(false);
                return;
            case 5: //ON_DESTROY
                ReleasablePlayer exoPlayer = this.owner.exoPlayer;
                if (exoPlayer != null) exoPlayer.release();
                // Cleared so later ON_RESUME or ON_PAUSE events skip the released player.
                this.owner.exoPlayer = null;
                return;
            // ON_CREATE, ON_START, ON_STOP and ON_ANY are ignored.
            default:
        }
    }
}
