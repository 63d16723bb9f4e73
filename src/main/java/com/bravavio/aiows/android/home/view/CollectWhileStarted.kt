/*
 * Runs block in the owner's lifecycleScope, starting it each time the owner reaches STARTED and
 * cancelling it whenever the owner falls below STARTED.
 */
package com.bravavio.aiows.android.home.view

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

internal fun collectWhileStarted(
    owner: LifecycleOwner,
    block: suspend () -> Unit
) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            block()
        }
    }
}
