package com.bravavio.aiows.android.fignote.data

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.TodoDto
import com.bravavio.aiows.android.common.network.bean.TodoSource
import com.bravavio.aiows.android.common.utils.DueDateFormatter
import com.bravavio.aiows.android.fignote.bean.NoteSection
import com.bravavio.aiows.android.fignote.bean.NoteTask
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Pure functions that convert a flat list of TodoDto into UI tasks
 * and grouped NoteSection lists.
 */
object TodoMapper {

    private val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * date is a month-day label, or null when the due date can't be parsed. The raw string is
     * still passed on as dueDateIso.
     */
    fun toUiTask(dto: TodoDto): NoteTask {
        val monthDay = TodoIdHelper.parseLocalDateLenient(dto.dueDate)?.let { DueDateFormatter.monthDay(it) }
        return NoteTask(
            title = dto.title,
            date = monthDay,
            todoId = dto.todoId,
            completed = dto.completed,
            parent = dto.parent,
            dueDateIso = dto.dueDate,
            assignee = dto.assignee,
            priority = dto.priority,
            isMeeting = (dto.source == TodoSource.MEETING),
            canDelete = TodoIdHelper.canDelete(dto),
        )
    }

    fun groupByDate(todos: List<TodoDto>, today: LocalDate = LocalDate.now()): List<NoteSection> {
        // This is the Sunday of the current Monday-based week. On a Wednesday, dates up to the
        // coming Sunday land in thisWeek. On a Sunday none can, because today's own date goes to
        // todayList first.
        val endOfWeek = today.with(DayOfWeek.SUNDAY)
        val overdue = mutableListOf<TodoDto>()
        val todayList = mutableListOf<TodoDto>()
        val thisWeek = mutableListOf<TodoDto>()
        val later = mutableListOf<TodoDto>()
        val noDueDate = mutableListOf<TodoDto>()

        todos.forEach { dto ->
            val date = TodoIdHelper.parseLocalDateLenient(dto.dueDate)
            when {
                date == null -> noDueDate.add(dto)
                date.isBefore(today) -> overdue.add(dto)
                date.isEqual(today) -> todayList.add(dto)
                !date.isAfter(endOfWeek) -> thisWeek.add(dto)
                else -> later.add(dto)
            }
        }
        // Ascending by parsed due date; an unparsable date would sort first.
        val dueDateAsc = compareBy<TodoDto> {
            TodoIdHelper.parseLocalDateLenient(it.dueDate)
        }
        // Sections come out in a fixed order: overdue, today, this week, later, no due date.
        // Today's items share one date, so they keep input order. Undated items show newest
        // created first.
        return listOfNotNull(
            overdue.sortedWith(dueDateAsc).sectionOrNull(R.string.fig_todo_section_overdue),
            todayList.sectionOrNull(R.string.fig_todo_section_today),
            thisWeek.sortedWith(dueDateAsc).sectionOrNull(R.string.fig_todo_section_this_week),
            later.sortedWith(dueDateAsc).sectionOrNull(R.string.fig_todo_section_later),
            noDueDate.sortedByDescending { it.createdAt }.sectionOrNull(R.string.fig_todo_section_no_due_date),
        )
    }

    fun groupByMeeting(todos: List<TodoDto>): List<NoteSection> {
        val manual = mutableListOf<TodoDto>()
        // Insertion-ordered, so card sections follow the order in which each card first appears.
        // putIfAbsent keeps the first item's title for its card.
        val byCard = linkedMapOf<String, MutableList<TodoDto>>()
        val cardTitles = mutableMapOf<String, String>()
        todos.forEach { dto ->
            val parent = dto.parent
            if (parent == null) {
                manual.add(dto)
            } else {
                byCard.getOrPut(parent.cardId) { mutableListOf() }.add(dto)
                cardTitles.putIfAbsent(parent.cardId, parent.title)
            }
        }
        val sections = mutableListOf<NoteSection>()
        // Manual items, those with no parent, always come first, newest created first.
        manual.sortedByDescending { it.createdAt }.sectionOrNull(R.string.fig_todo_section_manual)
            ?.let(sections::add)
        // Within a card, items with a numeric id suffix sort by that number, and the rest follow
        // at Int.MAX_VALUE. Ties are broken by createdAt. A blank card title falls back to the
        // untitled string.
        byCard.forEach { (cardId, items) ->
            val sorted = items.sortedWith(
                compareBy({ extractIndexFromCompositeId(it.todoId) ?: Int.MAX_VALUE }, { it.createdAt })
            )
            val cardTitle = cardTitles[cardId].orEmpty()
            val section = if (cardTitle.isBlank()) {
                sorted.sectionOrNull(R.string.fig_todo_section_untitled)
            } else {
                sorted.sectionOrNull(cardTitle)
            }
            section?.let(sections::add)
        }
        return sections
    }

    /**
     * Sorts completedAt as strings, largest first. A null counts as empty, so it sorts last.
     */
    fun toCompletedList(todos: List<TodoDto>): List<NoteTask> =
        todos.sortedByDescending { it.completedAt.orEmpty() }
            .map(::toUiTask)

    /**
     * Returns null for an empty list so that listOfNotNull and ?.let skip it. This overload sets a
     * literal title, while the other sets a string resource with a blank title.
     */
    private fun List<TodoDto>.sectionOrNull(title: String): NoteSection? {
        if (isEmpty()) return null
        return NoteSection(title = title, tasks = map(::toUiTask))
    }

    private fun List<TodoDto>.sectionOrNull(@StringRes titleRes: Int): NoteSection? {
        if (isEmpty()) return null
        return NoteSection(title = "", titleRes = titleRes, tasks = map(::toUiTask))
    }

    private fun LocalDate.toIsoString(): String = format(ISO_DATE)

    /**
     * Only ids starting with t: or m: yield an index, taken from after the last colon. 't:abc:3'
     * gives 3, while 't:abc' or 'm:x:y' give null.
     */
    private fun extractIndexFromCompositeId(id: String): Int? {
        if (!id.startsWith("t:") && !id.startsWith("m:")) return null
        return id.substringAfterLast(':').toIntOrNull()
    }
}
