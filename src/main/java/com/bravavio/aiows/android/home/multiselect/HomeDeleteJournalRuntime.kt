/*
 * Bundles an owner, a current-check and a commit wrapper that journal writes go through.
 */
package com.bravavio.aiows.android.home.multiselect

data class HomeDeleteJournalRuntime(
    val owner: HomeDeleteOwner,
    val isCurrent: () -> Boolean,
    val commit: (() -> Unit) -> Boolean,
)
