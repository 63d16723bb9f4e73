/*
 * Plain String constants naming the active and trashed states of a chat session.
 */
package com.bravavio.aiows.android.common.network.bean

object ChatSessionState {
    const val ACTIVE = "active"
    const val TRASHED = "trashed"
}
