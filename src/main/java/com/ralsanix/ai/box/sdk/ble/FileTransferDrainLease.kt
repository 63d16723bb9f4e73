package com.ralsanix.ai.box.sdk.ble

/** Opaque ownership token for one file-transfer session. */
class FileTransferDrainLease internal constructor(
    internal val connectionEpoch: Long,
    internal val owner: Any,
)
