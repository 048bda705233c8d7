/*
 * Subclasses ExoPlayer's time bar with only the (Context, AttributeSet) constructor, which is the
 * one layout inflation calls, and adds no behaviour.
 */
package com.brarelix.saveit.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player's seek bar (id exo_progress in the player's controls); ExoPlayer's time bar, whose
 * colours the video player sets to the accent.
 */
public class DefaultTimeBar extends com.google.android.exoplayer2.ui.DefaultTimeBar {

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
