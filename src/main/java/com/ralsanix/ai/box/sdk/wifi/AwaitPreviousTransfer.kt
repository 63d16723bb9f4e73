/*
 * Joins the previous transfer job so transfers run strictly in sequence.
 */
package com.ralsanix.ai.box.sdk.wifi

import kotlinx.coroutines.Job

// 一次只传一个：等待上一路传输结束后再开始本路。
suspend fun awaitPreviousTransfer(previous: Job): Boolean {
    previous.join()
    return true
}
