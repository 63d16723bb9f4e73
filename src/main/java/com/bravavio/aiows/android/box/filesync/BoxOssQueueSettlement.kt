/*
 * Returned by `settle`: whether it was accepted, and any identities dropped on cancellation.
 */
package com.bravavio.aiows.android.box.filesync

data class BoxOssQueueSettlement(
    val accepted: Boolean,
    val invalidated: Boolean = false,
    val discardedIdentities: List<String> = emptyList()
)
