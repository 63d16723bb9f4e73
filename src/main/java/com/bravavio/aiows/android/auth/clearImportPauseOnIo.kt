package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.box.device.prodemo.ProDemoImportPause

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the import pause state for the fingerprint of the outgoing account on the IO dispatcher. */
internal suspend fun clearImportPauseOnIo(appContext: Context, previousUserId: String) {
    withContext(Dispatchers.IO) {
        // Pause state is stored under the account's epoch fingerprint rather than the raw user id,
        // so the id is mapped first.
        ProDemoImportPause.clearOwner(appContext, AccountEpochGates.fingerprintFor(previousUserId))
    }
}
