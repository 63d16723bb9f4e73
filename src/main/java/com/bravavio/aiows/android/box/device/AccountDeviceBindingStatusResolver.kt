/*
 * Combines local pairing with a nullable server flag into one binding status.
 */
package com.bravavio.aiows.android.box.device

object AccountDeviceBindingStatusResolver {
    fun resolve(hasPairedDevice: Boolean, serverHasBoundDevice: Boolean?): AccountDeviceBindingStatus = when {
        hasPairedDevice || serverHasBoundDevice == true -> AccountDeviceBindingStatus.BOUND
        // Reached only when nothing is paired locally, so a false flag means UNBOUND and a null
        // flag falls through to UNKNOWN.
        serverHasBoundDevice == false -> AccountDeviceBindingStatus.UNBOUND
        else -> AccountDeviceBindingStatus.UNKNOWN
    }
}
