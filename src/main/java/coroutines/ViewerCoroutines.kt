package coroutines

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

/** Runs block once the owner is created. */
@Suppress("DEPRECATION")
fun launchWithLifecycle(owner: LifecycleOwner, block: suspend CoroutineScope.() -> Unit) =
    owner.lifecycleScope.launchWhenCreated(block)
