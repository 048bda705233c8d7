/* Stand-in for the Firebase Kotlin extensions (not served here): the Firebase object that the
 * ktx extension properties hang on. Kotlin, because callers write `Firebase.remoteConfig`. */
package com.google.firebase.ktx

object Firebase
