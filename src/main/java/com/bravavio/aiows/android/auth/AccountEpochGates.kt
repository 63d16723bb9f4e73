/*
 * Lazily creates one preference-backed AccountEpochGate per process with double-checked locking,
 * so only the first caller's context is used. Also derives owner fingerprints from user ids.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

/** One durable gate per process. */
object AccountEpochGates {
    @Volatile private var instance: AccountEpochGate? = null

    fun get(context: Context): AccountEpochGate = instance ?: synchronized(this) {
        instance ?: AccountEpochGate(AccountEpochGatePrefs(context)).also { instance = it }
    }

    fun fingerprintFor(userId: String): String = AccountEpochGate.fingerprintOf("https://api-global.example", userId)
}
