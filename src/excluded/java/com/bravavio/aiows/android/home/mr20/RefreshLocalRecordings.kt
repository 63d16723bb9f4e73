package com.bravavio.aiows.android.home.mr20

import android.util.Log

import androidx.annotation.MainThread

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates

import java.util.HashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程读取本地录音快照；请求或账号已变化时丢弃结果，读取失败只记录日志。 */
@MainThread
private suspend fun Mr20DayPreviewController.refreshLocalRecordings(
    generation: Int,
    owner: AccountEpochGate.Snapshot,
) {
    try {
        val recordings = withContext(Dispatchers.IO) { localRecordingsNow() }
        // The result is dropped if a newer request started or the account changed during the IO
        // read.
        if (generation != requestGeneration || owner != AccountEpochGates.get(context).snapshot()) return
        localRecordings = recordings
        localOwner = owner
        // Keep only deleting ids still present in the new snapshot, so stale entries do not
        // linger.
        localDeleting.retainAll(recordings.merge(emptyList()).mapTo(HashSet()) { it.id })
        render(false)
    } catch (cancelled: CancellationException) {
        // Rethrow cancellation so it is not logged as a read failure.
        throw cancelled
    } catch (unexpected: Exception) {
        Log.w("Mr20Day", "读取本地录音失败 exception=${unexpected.javaClass.simpleName}")
    }
}
