/*
 * Adapts HybridAuthManager.getAuthToken into a no-argument function yielding the token or null.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.auth.HybridAuthManager

internal class AuthTokenReference(private val receiver: HybridAuthManager) : () -> String? {
    override fun invoke(): String? {
        return receiver.getAuthToken()
    }
}
