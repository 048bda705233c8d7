/*
 * Both members are inert: getRcKey always returns null, and saveCertificates returns without
 * touching its context or string.
 */
package androidx.lifecycle.handler.components

import android.content.Context

/**
 * The push side of the app's integrity check (androidx/lifecycle/LifecycleInjector). The code
 * hides the name of the push key that carries its certificates, and this build does not know it:
 * no key matches, so nothing is saved.
 */
object LifecycleInjectionVerifier {
    fun getRcKey(): String? = null

    fun saveCertificates(context: Context, certificates: String) {}
}
