/*
 * Either the config version and upload flag a device reports, or the reason they couldn't be read.
 */
package com.bravavio.aiows.android.box.device.cellular

sealed class CellularConfigReadResult {

    data class Applied(
        val configVersion: Int,
        val uploadEnabled: Boolean
    ) : CellularConfigReadResult()

    data class Unavailable(
        val reason: String
    ) : CellularConfigReadResult()
}
