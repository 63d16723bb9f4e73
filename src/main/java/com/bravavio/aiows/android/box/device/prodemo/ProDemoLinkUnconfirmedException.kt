package com.bravavio.aiows.android.box.device.prodemo

/**
 * BLE 断连或写入失败时抛出，表示命令结果未确认。
 */
internal class ProDemoLinkUnconfirmedException : IllegalStateException("BLE断连或写入失败，结果未确认")
