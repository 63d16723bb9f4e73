package com.bravavio.aiows.android.box.ota

object OtaVerdict {

    const val REQUIRED_MTU = 247

    /** Success means the reported version matches the target, or differs from the baseline when no target is given. */
    fun isUpgradeSuccess(
        currentVersion: String,
        baseline: String,
        target: String?
    ): Boolean {
        // Versions are compared after trimming; a blank report is never success.
        val current = currentVersion.trim()
        if (current.isEmpty()) {
            return false
        }
        return if (!target.isNullOrBlank()) {
            current == target.trim()
        } else {
            current != baseline.trim()
        }
    }

    /**
     * An MTU of exactly 247 passes.
     */
    fun mtuAcceptable(mtu: Int): Boolean = mtu >= REQUIRED_MTU
}
