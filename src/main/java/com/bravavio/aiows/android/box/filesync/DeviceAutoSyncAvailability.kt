package com.bravavio.aiows.android.box.filesync

/**
 * Whether device auto-sync is enabled (fail-closed). Pure and side-effect-free so the four-input
 * gate is testable from the host JVM - in particular that `killSwitch` alone keeps auto-sync off
 * regardless of the profile flag or the local debug override.
 *
 * @param profileAutoSync the device's reported auto-sync capability; when true (and the kill switch
 * is off) auto-sync is enabled.
 * @param debugBuild whether this is a debug build; the debug override only applies when true.
 * @param debugOverride the debug-build opt-in; it enables auto-sync only together with [debugBuild].
 * @param killSwitch forces auto-sync off in any build, including when the device claims auto-sync.
 * Precedes the debug override so debug can never re-enable an explicitly kill-switched rollback.
 */
object DeviceAutoSyncAvailability {
    fun enabled(
        profileAutoSync: Boolean,
        debugBuild: Boolean,
        debugOverride: Boolean,
        killSwitch: Boolean,
    ): Boolean {
        // Checked first so neither the profile flag nor the debug override can turn auto-sync back
        // on once the kill switch is set.
        if (killSwitch) return false
        // The override needs both flags: debugOverride true in a release build still yields false
        // unless the profile reports auto-sync.
        return profileAutoSync || (debugBuild && debugOverride)
    }
}
