/*
 * Joins the writer job once transfers stop; always returns true afterward.
 */
package com.ralsanix.ai.box.sdk.wifi

import kotlinx.coroutines.Job

// 停止全部传输后等待写端协程结束；writerJob 为空时直接返回。
suspend fun awaitFinishedWriter(writerJob: Job?): Boolean {
    writerJob?.join()
    return true
}
