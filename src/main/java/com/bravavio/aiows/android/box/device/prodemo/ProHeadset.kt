/*
 * Pairs a headset MAC string with an optional name.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProHeadset(val mac: String, val name: String?)
