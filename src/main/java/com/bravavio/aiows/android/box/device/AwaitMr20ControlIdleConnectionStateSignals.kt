/*
 * Turns each upstream connection-state value into a Unit signal, so collectors learn only that a
 * state arrived.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AwaitMr20ControlIdleConnectionStateSignals(private val upstream: Flow<Any?>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(object : FlowCollector<Any?> {
      override suspend fun emit(value: Any?) {
        // Null passes this cast; a non-null value of another type throws before Unit is emitted.
        val state = value as ConnectionState?
        collector.emit(Unit)
      }
    })
  }
}
