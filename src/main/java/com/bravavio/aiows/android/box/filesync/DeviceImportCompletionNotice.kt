/*
 * Keeps a task identity for a completion notice only when the task has completed within that same
 * attempt. It then checks whether a presentation scope covers the identity.
 */
package com.bravavio.aiows.android.box.filesync

object DeviceImportCompletionNotice {
    fun capture(
        task: ImportTask?,
        identity: ImportTaskIdentity?,
    ): ImportTaskIdentity? {
        if (identity == null) return null
        return identity.takeIf {
            // A null task fails the phase check, so the result is null.
            task?.phase == ImportTaskPhase.COMPLETED &&
                identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task))
        }
    }

    /**
     * A null scope never applies.
     */
    fun appliesTo(identity: ImportTaskIdentity, scope: DeviceImportPresentationScope?): Boolean =
        scope?.matchesAttempt(identity, identity) == true
}
