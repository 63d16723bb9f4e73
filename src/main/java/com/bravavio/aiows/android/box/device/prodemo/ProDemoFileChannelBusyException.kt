/*
 * Signals that the file channel is busy until synchronisation ends.
 */
package com.bravavio.aiows.android.box.device.prodemo

class ProDemoFileChannelBusyException : IllegalStateException("文件通道忙，请等待同步结束")
