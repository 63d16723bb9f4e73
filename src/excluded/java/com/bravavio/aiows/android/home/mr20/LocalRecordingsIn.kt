package com.bravavio.aiows.android.home.mr20

import java.time.ZoneId

/**
 * 读本地录音缓存；由调用方切到 IO 线程。
 */
private suspend fun Mr20DayPreviewController.localRecordingsIn(zone: ZoneId): Mr20LocalRecordings =
    Mr20DayRepository.local(context, zone)
