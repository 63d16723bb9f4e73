package com.bravavio.aiows.android.common.dialog

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.WeakHashMap

/** Tags with a show currently in flight, per [FragmentManager]. */
private val pendingShowTags =
    WeakHashMap<FragmentManager, MutableSet<String>>()

/**
 * Posting here is what clears a pending tag, so the clear always runs on the main thread after the
 * current message.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Show a [DialogFragment] by [tag], skipping the call if:
 * - [FragmentManager.isDestroyed] is true, or
 * - [FragmentManager.isStateSaved] is true, or
 * - A fragment with the same [tag] is already found by [FragmentManager.findFragmentByTag], or
 * - Another [showSafe] call for the same [tag] is still pending.
 *
 * Returns `true` if [DialogFragment.show] was invoked, `false` otherwise.
 *
 * The tag stays pending for the [FragmentManager] until the next message on the main thread,
 * where it is removed again.
 */
fun DialogFragment.showSafe(
    fm: FragmentManager,
    tag: String,
): Boolean {
    if (fm.isDestroyed || fm.isStateSaved) return false
    // show() commits asynchronously, so this lookup misses a fragment whose transaction has not
    // run yet; the pending set covers that gap.
    if (fm.findFragmentByTag(tag) != null) return false

    val pending = pendingShowTags.getOrPut(fm) { mutableSetOf() }
    // A duplicate tag returns false here, before show() is called.
    if (!pending.add(tag)) return false
    show(fm, tag)
    // By the next main-thread message the committed transaction has run, so findFragmentByTag
    // takes over the duplicate check.
    mainHandler.post { pending.remove(tag) }
    return true
}
