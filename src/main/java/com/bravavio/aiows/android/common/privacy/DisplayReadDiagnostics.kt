/*
 * Binds a display-failure report to the account owner, account epoch and diagnostics permit
 * present when capture runs, then hands each classified failure to EmasDiagnostics with those
 * stored values. capture returns null when no owner fingerprint is signed in; a null permit still
 * yields an instance, but its reports settle as false.
 */
package com.bravavio.aiows.android.common.privacy

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import java.util.concurrent.Future

/**
 * Snapshot-bound gate for one authenticated display read. Owner, epoch and
 * consent permit are captured once, so later user/consent changes cannot
 * retarget this failure.
 */
class DisplayReadDiagnostics private constructor(
    private val owner: String,
    private val epoch: Long,
    private val permit: DiagnosticsConsent.Permit?,
) {
    fun report(
        page: DisplayFailureEvidence.Page,
        phase: DisplayFailureEvidence.Phase,
        error: Throwable? = null,
    ): Future<Boolean>? {
        // Null comes back only when issue rejects a cancellation; otherwise this is the Future
        // from EmasDiagnostics, which completes false if the stored owner or epoch no longer
        // match.
        val issue = DisplayFailureEvidence.issue(page, phase, error) ?: return null
        return EmasDiagnostics.reportUserVisibleIssue(issue, owner, permit, epoch)
    }

    companion object {
        fun capture(context: Context): DisplayReadDiagnostics? {
            val snapshot = AccountEpochGates.get(context).snapshot()
            val owner = snapshot.ownerFingerprint ?: return null
            return DisplayReadDiagnostics(
                owner = owner,
                epoch = snapshot.generation,
                permit = EmasDiagnostics.capture(),
            )
        }
    }
}
