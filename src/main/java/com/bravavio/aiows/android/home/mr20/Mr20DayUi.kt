/*
 * Holds one day's records and summary state for display, and derives from them which records are
 * highlighted, how the timeline is ordered, and whether the summary and its card appear. Every
 * derived value is a getter or a function over the fields, so it is recomputed on each read, and
 * the copy returned by duringRefresh gets fresh results.
 */
package com.bravavio.aiows.android.home.mr20

import java.time.LocalDate

data class Mr20DayUi(
    val date: LocalDate,
    val records: List<Mr20RecordUi>,
    val status: Mr20DayStatus,
    val summaryTitle: String?,
    val summaryBody: String?,
    val summaryAuthoritative: Boolean = false,
    val summaryPrevious: Boolean = false,
    val languageTargetPending: Boolean = false,
    val summaryLanguage: String? = null,
    val targetLanguage: String? = null,
    val languageReason: String? = null,
    val canRetrySummary: Boolean = false,
    val pendingCardCount: Int? = null,
    val summarySourceIds: List<String> = emptyList(),
) {
    /**
     * Keeps at most three finished key events, earliest first; with four DONE key events, the one
     * recorded last is left out.
     */
    val highlights: List<Mr20RecordUi>
        get() = records
            .filter { it.keyEvent && it.status == Mr20RecordStatus.DONE }
            .sortedBy { it.recordedAt }
            .take(3)

    /**
     * Holds every record not in highlights, such as unfinished key events or a fourth finished
     * one; highlights is recomputed for each record checked.
     */
    val others: List<Mr20RecordUi>
        get() = records
            .filter { record -> highlights.none { it.id == record.id } }
            .sortedBy { it.recordedAt }

    /**
     * With false, every record is kept; records with the same recordedAt are ordered by id, so the
     * order does not depend on input order.
     */
    fun timeline(keyEventsOnly: Boolean): List<Mr20RecordUi> =
        records
            .filter { !keyEventsOnly || it.keyEvent }
            .sortedWith(compareBy<Mr20RecordUi> { it.recordedAt }.thenBy { it.id })

    /**
     * A previous summary shows in any status. Otherwise the day must be READY or OFFLINE and,
     * unless the summary is authoritative, no record may still be processing. A blank title hides
     * it in every case.
     */
    val showSummary: Boolean
        get() = (summaryPrevious || status in setOf(Mr20DayStatus.READY, Mr20DayStatus.OFFLINE)) &&
            (summaryPrevious || summaryAuthoritative || records.none { it.status == Mr20RecordStatus.PROCESSING }) &&
            !summaryTitle.isNullOrBlank()

    val showSummaryCard: Boolean get() = showSummary || records.isNotEmpty() || status == Mr20DayStatus.PROCESSING

    /**
     * Only a language change marks the day PROCESSING and flags the target language pending; the
     * old summary counts as previous only when a title exists.
     */
    fun duringRefresh(languageChanged: Boolean): Mr20DayUi =
        if (!languageChanged) {
            this
        } else {
            copy(
                status = Mr20DayStatus.PROCESSING,
                summaryPrevious = summaryTitle != null,
                languageTargetPending = true,
            )
        }
}
