package com.bravavio.aiows.android.box.device

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.US keeps the digits and separators fixed whatever the device locale is.
 */
private val LAST_SYNC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)
