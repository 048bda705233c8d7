package com.brarelix.saveit.utils.helpers

import android.content.Context

/** The settings screen's helper; the listeners of its preferences do its work, so it holds none. */
class SettingsHelper(context: Context)
