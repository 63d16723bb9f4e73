/*
 * Bundles three strings, the card, session and manifest hash, into one value that equals another
 * only when all three match.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20TimeServerIdentity(val cardId: String, val sessionId: String, val manifestHash: String)
