/*
 * Converts each upstream numeric value into a Unit signal after checking that it is a number.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AwaitMr20ControlIdleNumberSignals(private val upstream: Flow<Any?>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(object : FlowCollector<Any?> {
      // Unlike the nullable casts in the other signals, both null and non-Number values make this
      // cast throw.
      override suspend fun emit(value: Any?) {
        (value as Number).toLong()
        collector.emit(Unit)
      }
    })
  }
}
