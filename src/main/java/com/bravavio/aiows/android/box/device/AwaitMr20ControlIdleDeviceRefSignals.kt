/*
 * Maps every upstream device reference to a Unit signal, dropping the reference itself after a
 * type check.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AwaitMr20ControlIdleDeviceRefSignals(private val upstream: Flow<Any?>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(object : FlowCollector<Any?> {
      override suspend fun emit(value: Any?) {
        // A null reference is accepted, but any other type throws and ends collection.
        val ref = value as DeviceRef?
        collector.emit(Unit)
      }
    })
  }
}
