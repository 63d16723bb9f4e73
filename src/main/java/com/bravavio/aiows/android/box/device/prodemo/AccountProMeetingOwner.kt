/*
 * Ties pro-meeting work to the account epoch token, signed-in user id and bound BLE device target
 * captured when the object is built, and refuses to act once any of them changes. valid()
 * re-checks all three on every call. journal() wraps a prefs-backed journal so that each read,
 * save and clear checks valid() and then runs inside gate.commitIfCurrent with the captured token.
 * bearer() and refresh() reuse the same auth manager, and refresh() throws if validity was lost.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget

internal class AccountProMeetingOwner(
    private val app: Application,
    private val target: CellularUploadTarget
) : ProMeetingOwnerAccess {
    private val gate = AccountEpochGates.get(app)
    /**
     * Null when the snapshot has no owner fingerprint, and then valid() is false for this object's
     * whole life.
     */
    private val owner = gate.snapshot().ownerFingerprint?.let(gate::capture)
    private val userId = HybridAuthManager.getInstance(app).tokenManager.getCurrentSession()?.userId
    private val manager = BleDeviceManager.getInstance(app)

    // Still the same account epoch, signed-in user and bound device as at construction.
    override fun valid(): Boolean =
        owner != null && userId != null && gate.isTokenValid(owner) &&
            HybridAuthManager.getInstance(app).tokenManager.getCurrentSession()?.userId == userId &&
            ProDeviceEntry.targetFor(manager) == target

    fun journal(): ProPrepareJournal {
        // None means the owner is no longer valid. Unavailable means building the journal threw,
        // for example when the check below fails.
        if (!valid()) return ProPrepareJournal.None
        return runCatching { createJournal() }.getOrDefault(ProPrepareJournal.Unavailable)
    }

    private fun createJournal(): ProPrepareJournal {
        val token = requireNotNull(owner)
        val uid = requireNotNull(userId)
        val session = requireNotNull(HybridAuthManager.getInstance(app).tokenManager.getCurrentSession())
        // The session must still belong to the captured user, and the fingerprint derived from
        // that uid must equal the captured token's fingerprint. Otherwise this throws, and
        // journal() turns that into Unavailable.
        check(session.userId == uid && AccountEpochGates.fingerprintFor(uid) == token.ownerFingerprint)
        val journal = ProPrepareJournalPrefs.create(
            context = app,
            base = ProLiveClient.endpointBase(),
            ownerUid = uid,
            deviceId = target.deviceId,
            region = ProPrepareJournalCodec.homeRegion(session.idToken, uid)
        )
        return object : ProPrepareJournal {
            override fun read(): ProPrepareJournal.Entry? {
                // Unlike save and clear, read throws rather than returning a flag when the owner
                // is invalid or the commit is refused.
                check(valid())
                var value: ProPrepareJournal.Entry? = null
                check(gate.commitIfCurrent(token) { value = journal.read() })
                return value
            }

            override fun save(entry: ProPrepareJournal.Entry): Boolean {
                if (!valid()) return false
                var done = false
                // True only if the commit ran against the current epoch and the underlying save
                // also returned true.
                return gate.commitIfCurrent(token) { done = journal.save(entry) } && done
            }

            override fun clear(requestId: String): Boolean {
                // When the owner is no longer valid, clear reports success without touching the
                // journal.
                if (!valid()) return true
                var done = false
                return gate.commitIfCurrent(token) { done = journal.clear(requestId) } && done
            }
        }
    }

    /**
     * Gives an empty string when no auth token is available.
     */
    override fun bearer(): String = HybridAuthManager.getInstance(app).getAuthToken().orEmpty()

    override suspend fun refresh() {
        val auth = HybridAuthManager.getInstance(app)
        val session = auth.tokenManager.getCurrentSession()
        // A refresh happens only when the session is expiring soon or there is no token. The
        // validity check runs afterwards either way and throws IllegalStateException on a
        // mismatch.
        if (session?.isExpiringSoon == true || auth.getAuthToken() == null) auth.refreshToken()
        check(valid()) { "账号或设备已变化" }
    }
}
