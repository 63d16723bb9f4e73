package com.bravavio.aiows.android.home.mr20

import java.time.LocalDate
import java.time.ZoneId

/** 读取指定日期是否存在 pending 录音。 */
private suspend fun Mr20DayPreviewController.pendingReload(
    requestedDate: LocalDate,
    zone: ZoneId,
): Boolean = Mr20DayRepository.hasPending(context, requestedDate, zone)
