package com.ralsanix.ai.box.sdk.ble

/** Outcome of an admissibility-checked GATT write (rejected vs busy vs submitted). */
internal enum class GuardedGattWriteResult { SUBMITTED, BUSY, REJECTED }
