/*
 * Declares the trial phases in order; no behaviour is attached.
 */
package com.bravavio.aiows.android.box.device.prodemo

enum class ProTrialPhase { READY, STARTING, RECORDING, CHECKING, UNCONFIRMED, RECEIVED }
