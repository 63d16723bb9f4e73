/*
 * fail and dispatched act only while the request is active and scopeCurrent returns true, and each
 * retires it first, so at most one of failure or started runs.
 */
package com.bravavio.aiows.android.home.view

/** Tracks one pending recording request until it fails, starts or is retired. */
class HomePhoneRecordingRequest(
    private val scopeCurrent: () -> Boolean,
    val loading: (Boolean) -> Unit,
    private val failure: (String) -> Unit,
    private val started: () -> Unit,
) {
    private var active = true
    private var cancelWork: (() -> Unit)? = null

    fun isCurrent(): Boolean = active && scopeCurrent()

    fun onCancel(action: () -> Unit) {
        // After retirement the action runs at once; before that it replaces any earlier action.
        if (!active) action() else cancelWork = action
    }

    fun retire() {
        active = false
        cancelWork?.invoke()
        // Clearing the action after running it keeps a repeated retire from running it twice.
        cancelWork = null
    }

    fun fail(message: String) {
        if (!isCurrent()) return
        retire()
        failure(message)
    }

    fun dispatched() {
        if (!isCurrent()) return
        retire()
        started()
    }

    companion object {
        const val TIMEOUT_SECONDS = 8L
    }
}
