/*
 * Wraps a DocumentFile, reading its uri and last-modified time once when built and its name lazily
 * on first use.
 */
package com.brarelix.saveit.utils.documents

import android.net.Uri
import androidx.documentfile.provider.DocumentFile

data class CachedDocumentFile(private val documentFile: DocumentFile) {
    val name: String? by lazy { documentFile.name }
    val uri: Uri = documentFile.uri
    val lastModified = documentFile.lastModified()

    @Suppress("unused")
    fun copy() {}
}
