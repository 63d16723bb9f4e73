package com.bravavio.aiows.android.box.device.cellular

/** Result of one package write. */
sealed class CellularConfigWriteResult {

    /** The device accepted the package. */
    object Applied : CellularConfigWriteResult()

    /**
     * The device rejected this package; [errorCode] is the CPW error code
     * ("AUTH_REQUIRED", "WINDOW_CLOSED", "STALE_VERSION", …).
     */
    data class Rejected(val errorCode: String) : CellularConfigWriteResult()

    /** No write was accepted; [reason] tells why. */
    data class Unavailable(val reason: String) : CellularConfigWriteResult()
}
