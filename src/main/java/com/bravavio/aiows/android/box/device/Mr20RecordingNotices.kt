/*
 * Holds pending notices immutably. report and dismiss return new instances, and current() picks
 * one for a session.
 */
package com.bravavio.aiows.android.box.device

import java.util.UUID

/** Pending MR20 recording notices, each tied to a device session. */
data class Mr20RecordingNotices(
    private val pending: List<Mr20RecordingNotice> = emptyList(),
) {
    /**
     * A null session never matches, because report never stores a notice with a null session.
     */
    fun current(session: DeviceSession?): Mr20RecordingNotice? =
        pending.firstOrNull { it.session == session }

    fun report(
        issue: Mr20RecordingIssue,
        source: DeviceSession?,
        current: DeviceSession?,
    ): Mr20RecordingNotices {
        // Reports are dropped unless they come from the current session of an MR20 device.
        if (source == null || source != current || source.ref.type != DeviceType.MR20) return this
        // Notices from other sessions are discarded here, so a session switch clears them on the
        // next accepted report.
        val existing = pending.filter { it.session == current }
        if (existing.any { it.issue == issue }) return this
        // The new notice is appended, so current() keeps returning the older one.
        return Mr20RecordingNotices(existing + Mr20RecordingNotice(UUID.randomUUID(), source, issue))
    }

    fun dismiss(
        id: UUID,
        current: DeviceSession?,
    ): Mr20RecordingNotices =
        copy(pending = pending.filter { it.id != id || it.session != current })
}
