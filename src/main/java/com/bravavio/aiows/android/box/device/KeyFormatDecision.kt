/*
 * Exposes the key manager's format check as a string predicate.
 */
package com.bravavio.aiows.android.box.device

internal class KeyFormatDecision(private val manager: KeyManager) : (String) -> Boolean {
    override fun invoke(key: String) = manager.isValidKeyFormat(key)
}
