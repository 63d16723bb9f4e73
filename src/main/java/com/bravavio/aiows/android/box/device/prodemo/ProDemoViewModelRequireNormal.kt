package com.bravavio.aiows.android.box.device.prodemo

/**
 * Returns requireNormal bound to this control as a suspend callback.
 */
internal fun ProRecordingModeControl.requireNormalAction(): suspend (ProAgentControl) -> Unit = ::requireNormal
