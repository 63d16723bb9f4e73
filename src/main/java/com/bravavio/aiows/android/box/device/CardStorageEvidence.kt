/*
 * Holds free storage in MB, which freeMbFor returns only for the session it was measured on and
 * otherwise returns null.
 */
package com.bravavio.aiows.android.box.device

data class CardStorageEvidence(val session: DeviceSession, val freeMb: Int) {
    fun freeMbFor(current: DeviceSession?): Int? = freeMb.takeIf { session == current }
}
