/*
 * Emits one Unit for each import task the upstream flow produces, keeping only the fact that a
 * task arrived.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.ImportTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AwaitMr20ControlIdleImportTaskSignals(private val upstream: Flow<Any?>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(object : FlowCollector<Any?> {
      override suspend fun emit(value: Any?) {
        // Null tasks still emit Unit; a value of any other type makes this cast throw.
        val task = value as ImportTask?
        collector.emit(Unit)
      }
    })
  }
}
