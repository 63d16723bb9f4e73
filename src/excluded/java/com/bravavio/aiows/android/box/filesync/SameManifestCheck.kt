/*
 * Exposes RequestConsentGranted.sameManifest as a no-argument Boolean callable, fixing the
 * selection, activity and token at construction and returning its answer.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity

import com.bravavio.aiows.android.auth.AccountEpochToken

internal class SameManifestCheck(
    private val selection: LocalRecordingCloudSelection,
    private val activity: Activity,
    private val token: AccountEpochToken,
) : () -> Boolean {
    override fun invoke(): Boolean = RequestConsentGranted.sameManifest(selection, activity, token)
}
