/*
 * Stores demo-import pause flags per owner and device in a private SharedPreferences file. Key
 * handling is left to ProDemoPausePreferences, which gets read and commit lambdas. Reads look at
 * the account epoch gate and report not paused unless it is OPEN. Writes need a valid epoch token
 * both before and after the commit.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context
import android.content.SharedPreferences
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken

object ProDemoImportPause {
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("pro_demo_import_pause", Context.MODE_PRIVATE)

    private fun store(context: Context): ProDemoPausePreferences {
        val preferences = prefs(context)
        return ProDemoPausePreferences(
            { key -> preferences.getBoolean(key, false) },
            { key, paused -> preferences.edit().putBoolean(key, paused).commit() },
        )
    }

    fun isPaused(context: Context, mac: String?): Boolean {
        val snapshot = AccountEpochGates.get(context).snapshot()
            .takeIf { it.state == AccountEpochGate.State.OPEN }
            ?: return false
        return store(context).paused(snapshot.ownerFingerprint, mac)
    }

    fun setPaused(
        context: Context,
        token: AccountEpochToken,
        mac: String?,
        paused: Boolean,
    ): Boolean {
        val gate = AccountEpochGates.get(context)
        if (!gate.isTokenValid(token)) {
            return false
        }
        // The token is checked again after the commit. If the token became invalid during the
        // write, this returns false even though the value was stored.
        return store(context).set(token.ownerFingerprint, mac, paused) && gate.isTokenValid(token)
    }

    fun clearOwner(context: Context, owner: String) {
        val preferences = prefs(context)
        check(
            preferences.edit()
                .apply {
                    // Removes every key that starts with the owner followed by an underscore. If
                    // the commit fails, check throws IllegalStateException.
                    preferences.all.keys
                        .filter { it.startsWith("${owner}_") }
                        .forEach { remove(it) }
                }
                .commit(),
        ) { "demo import pause cleanup failed" }
    }
}
