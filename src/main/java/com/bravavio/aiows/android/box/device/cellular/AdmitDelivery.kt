package com.bravavio.aiows.android.box.device.cellular

/** Delivery rule for this screen; it always admits delivery. */
private suspend fun admitDelivery(): Boolean = true
