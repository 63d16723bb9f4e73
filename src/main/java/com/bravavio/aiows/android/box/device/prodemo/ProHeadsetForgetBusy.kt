/*
 * IllegalStateException subclass with no message that carries a ProHeadsetStage value.
 */
package com.bravavio.aiows.android.box.device.prodemo

class ProHeadsetForgetBusy(val stage: ProHeadsetStage) : IllegalStateException()
