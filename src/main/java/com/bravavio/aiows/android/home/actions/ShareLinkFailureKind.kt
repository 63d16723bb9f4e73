/*
 * Classifies failed share-link creation: the source is missing, the source is unfinished, or the
 * caller should retry later.
 */
package com.bravavio.aiows.android.home.actions

internal enum class ShareLinkFailureKind {
    SOURCE_NOT_FOUND,
    SOURCE_NOT_COMPLETE,
    RETRY_LATER
}
