/*
 * Lists the four outcome values of a headset forget request.
 */
package com.bravavio.aiows.android.box.device.prodemo

enum class ProHeadsetForgetResult { CLEARED, RETAINED, SAVED_CHANGED, UNCONFIRMED }
