package com.brarelix.saveit.activities.socials

import androidx.appcompat.app.AppCompatActivity

/**
 * The online video player whose banner unit getBannerId chooses; the tree holds none of its own
 * code, so it is an empty screen.
 */
class OnlineVideoPlayer : AppCompatActivity()
