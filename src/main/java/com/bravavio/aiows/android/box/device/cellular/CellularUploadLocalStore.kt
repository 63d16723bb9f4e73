package com.bravavio.aiows.android.box.device.cellular

/** The on-disk cellular-upload toggle surface. An interface so an in-memory fake can be injected.
 * The prod implementation is [CellularUploadLocalState], namespaced by the signed-in owner so a
 * different user never reads another's flag. */
internal interface CellularUploadLocalStore {
    /**
     * Returns false when the flag is off, stale, unreadable, or no owner is current.
     */
    fun isUploadEnabled(deviceMac: String?): Boolean
    /**
     * Writes are dropped silently when the MAC is blank or no owner is current; storage errors are
     * swallowed.
     */
    fun setUploadEnabled(deviceMac: String?, enabled: Boolean)
    /** The transfer mode last stored as applied — null when none is stored. */
    fun appliedTransferMode(deviceMac: String?): String?
    fun setAppliedTransferMode(deviceMac: String?, mode: String?)
}
