package com.brarelix.saveit.activities.socials

import androidx.appcompat.app.AppCompatActivity

/**
 * The Facebook video screen the Social tab opens (its banner unit is chosen by getBannerId); the
 * tree holds none of its own code, so it is an empty screen.
 */
class FacebookActivity : AppCompatActivity()
