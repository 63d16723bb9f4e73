/*
 * Has the context's KeyManager instance drop its stored keys for an account switch.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.box.device.KeyManager

suspend fun clearAllKeys(appContext: Context) {
    KeyManager.getInstance(appContext).clearAllKeysForAccountSwitch()
}
