/*
 * Builds a player meeting source for a cloud card from "cloud:" plus the card id, the bare id, and
 * the owner token's fingerprint.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.PlayerMeetingSource

internal class CloudPlayerMeetingSourceBlock(
    private val cloudCardId: String,
    private val owner: AccountEpochToken,
) : suspend () -> PlayerMeetingSource {
    override suspend fun invoke(): PlayerMeetingSource =
        PlayerMeetingSource("cloud:$cloudCardId", cloudCardId, owner.ownerFingerprint)
}
