package compat

/** ContextCompat.startForegroundService. */
typealias ForegroundServiceCompat = androidx.core.content.ContextCompat
