/*
 * Runs one transfer's receive step and wraps receiveFileData in start and end debug logs.
 */
package com.ralsanix.ai.box.sdk.wifi

import android.util.Log
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/** 每次传输的接收协程：通过 receiveFileData 接收数据并写入 transferOutput。 */
suspend fun runTransferJob(
    transfer: SocketFileTransfer,
    generation: Long,
    transferOutput: FileOutputStream,
    verifiedBytes: Ref.LongRef,
) {
    Log.d(
        "SocketFileTransfer",
        "[文件同步]--transferJob-start"
    )
    // verifiedBytes.element is read once here as a Long, so later changes to the ref do not reach
    // this call.
    transfer.receiveFileData(
        generation,
        transferOutput,
        verifiedBytes.element
    )
    Log.d(
        "SocketFileTransfer",
        "[文件同步]--transferJob-end"
    )
}
