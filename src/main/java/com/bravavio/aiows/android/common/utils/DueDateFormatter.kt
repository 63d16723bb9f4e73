/*
 * Formats a date as month name plus day by passing the "MMMMd" template to LocalizedDateTemplates.
 */
package com.bravavio.aiows.android.common.utils

import com.bravavio.aiows.android.common.localization.AppLocaleResolver

import java.time.LocalDate
import java.util.Locale

object DueDateFormatter {
    /**
     * The default argument calls AppLocaleResolver.effectiveLocale() on every call, not once.
     */
    fun monthDay(date: LocalDate, locale: Locale = AppLocaleResolver.effectiveLocale()): String =
        LocalizedDateTemplates.format(date, "MMMMd", locale)
}
