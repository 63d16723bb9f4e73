/*
 * Reply error that carries its diagnostic text as a readable property.
 */
package com.bravavio.aiows.android.box.device.prodemo

open class ProDeviceReplyException(
    val diagnostic: String,
) : IllegalStateException(diagnostic)
