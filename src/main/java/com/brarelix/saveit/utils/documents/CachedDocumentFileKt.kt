/*
 * Wraps each DocumentFile of an array in a CachedDocumentFile, keeping the array's order.
 */
package com.brarelix.saveit.utils.documents

import androidx.documentfile.provider.DocumentFile

fun Array<DocumentFile>.toCachingList() = map { CachedDocumentFile(it) }
