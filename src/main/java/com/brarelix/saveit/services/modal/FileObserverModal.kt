/*
 * Immutable holder of a path and the notification fields that go with it.
 */
package com.brarelix.saveit.services.modal

class FileObserverModal(
    val path: String,
    val number: Int,
    val notifTitle: String,
    val icon: Int,
    val statusType: String,
    val intentClass: Class<*>?,
)
