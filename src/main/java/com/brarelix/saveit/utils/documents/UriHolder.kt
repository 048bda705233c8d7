package com.brarelix.saveit.utils.documents

import android.net.Uri
import java.io.File
import java.io.Serializable

/** One status the viewers page through (extra "statusItems"): its URI as text. */
class UriHolder(val uri: String) : Serializable

/** Status file paths as the viewers take them. */
fun List<String>.toUriHolders() = mapTo(ArrayList()) { UriHolder(Uri.fromFile(File(it)).toString()) }
