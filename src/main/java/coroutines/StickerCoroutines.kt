package coroutines

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

/** Runs block once the fragment's view is started. */
@Suppress("DEPRECATION")
fun Fragment.launchIfStarted(block: suspend CoroutineScope.() -> Unit) = viewLifecycleOwner.lifecycleScope.launchWhenStarted(block)
