/*
 * Each path is a getter, so it reads the external storage directory again on every access; the
 * root and the folder names are joined with no separator added.
 */
package com.brarelix.saveit.utils.constants

import android.os.Environment

/**
 * The status folders as absolute paths ending in "/": the external storage root followed by the
 * folder names of utils.Constants (Parallel Space's lacks the slash there).
 */
object Constants {
    private val root: String get() = Environment.getExternalStorageDirectory().absolutePath

    val path get() = root + com.brarelix.saveit.utils.Constants.Path
    val business_Path get() = root + com.brarelix.saveit.utils.Constants.Business_Path
    val ps_Path get() = root + com.brarelix.saveit.utils.Constants.Ps_Path + "/"
}
