/*
 * Builds the BUSY error reply for one command family; for example, family UPLOAD gives
 * "MCU&UPLOAD&ERR&BUSY".
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ProDemoQueryBusyException(family: String) :
    ProDeviceReplyException("MCU&$family&ERR&BUSY")
