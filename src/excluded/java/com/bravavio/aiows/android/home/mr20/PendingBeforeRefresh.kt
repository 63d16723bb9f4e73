package com.bravavio.aiows.android.home.mr20

import java.time.LocalDate
import java.time.ZoneId

/**
 * 刷新前读取请求日期的 pending 标记。
 */
private suspend fun Mr20DayPreviewController.pendingBeforeRefresh(
    requestedDate: LocalDate,
    zone: ZoneId,
): Boolean = Mr20DayRepository.hasPending(context, requestedDate, zone)
