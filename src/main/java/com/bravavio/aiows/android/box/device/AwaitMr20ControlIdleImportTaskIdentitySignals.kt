/*
 * Relays each import-task identity from upstream as a bare Unit signal, so downstream code reacts
 * to arrival without seeing the identity.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.ImportTaskIdentity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AwaitMr20ControlIdleImportTaskIdentitySignals(private val upstream: Flow<Any?>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(object : FlowCollector<Any?> {
      override suspend fun emit(value: Any?) {
        // Null is allowed; a value that is not an ImportTaskIdentity throws, stopping the flow.
        val identity = value as ImportTaskIdentity?
        collector.emit(Unit)
      }
    })
  }
}
