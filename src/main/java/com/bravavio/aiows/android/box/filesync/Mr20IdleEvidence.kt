/*
 * Enumerates three idle-evidence outcomes: idle, not idle or invalid.
 */
package com.bravavio.aiows.android.box.filesync

enum class Mr20IdleEvidence {
    IDLE,
    NOT_IDLE,
    INVALID,
}
