package com.bravavio.aiows.android.fignote.data

import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.CreateTodoBody
import com.bravavio.aiows.android.common.network.TodoApi
import com.bravavio.aiows.android.common.network.WireGson
import com.bravavio.aiows.android.common.network.bean.ApiEnvelope
import com.bravavio.aiows.android.common.network.bean.TodoApiError
import com.bravavio.aiows.android.common.network.bean.TodoDto
import io.reactivex.rxjava3.core.Single
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import retrofit2.HttpException

/**
 * API wrapper for server-side to-dos.
 *
 * 405 semantics:
 * - Delete on a sub-todo → [NotDeletableException] with
 *   server error code **todo/sub-todo-not-deletable**.
 * - Delete on a meeting todo
 *   → [NotDeletableException] with server error code **todo/meeting-not-deletable**.
 * Other HTTP failures become [TodoApiException] carrying the HTTP status.
 */
class TodoRepository(private val api: TodoApi) {

    /**
     * Completed lists are fetched 50 per page and open lists 200 per page. The returned page
     * carries the envelope's data, hasMore and nextCursor as they are.
     */
    fun page(
        completed: Boolean,
        cursor: String?,
        epoch: AccountEpochToken,
    ): Single<NoteListPage<TodoDto>> =
        api.listTodos(completed, if (completed) 50 else 200, cursor, accountEpoch = epoch)
            .map { env ->
                if (!env.success) {
                    throw TodoApiException(
                        env.error ?: TodoApiError("list/unknown", "list failed"),
                    )
                }
                NoteListPage(env.data, env.hasMore, env.nextCursor)
            }
            .onErrorResumeNext { e -> Single.error(translateError(e)) }

    /**
     * Blank or null content is sent as null, and the due date is formatted as an ISO local date.
     */
    fun create(
        title: String,
        content: String?,
        dueDate: LocalDate?,
        epoch: AccountEpochToken? = null,
    ): Single<TodoDto> = api.createTodo(
        CreateTodoBody(
            title = title,
            content = content?.takeIf { it.isNotBlank() },
            dueDate = dueDate?.format(DateTimeFormatter.ISO_LOCAL_DATE),
        ),
        accountEpoch = epoch,
    )
        .map { unwrap(it, "create") }
        .onErrorResumeNext { e -> Single.error(translateError(e)) }

    /** Creates a to-do attached to a meeting. */
    fun createMeetingTodo(
        meetingId: String,
        clientRequestId: String,
        title: String,
        assignee: String? = null,
        dueDate: LocalDate? = null,
        priority: TodoPriority? = null,
    ): Single<TodoDto> = api.createMeetingTodo(
        buildMeetingCreateBody(meetingId, clientRequestId, title, assignee, dueDate, priority),
    )
        .map { unwrap(it, "create") }
        .onErrorResumeNext { e -> Single.error(translateError(e)) }

    /**
     * Each setter sends a JSON object holding only the one field it changes.
     */
    fun setCompleted(
        todoId: String,
        value: Boolean,
        epoch: AccountEpochToken? = null,
    ): Single<TodoDto> = patch(todoId, JsonObject().apply { addProperty("completed", value) }, epoch = epoch)

    /**
     * Sent without an account epoch, as are clearDueDate and setTitle.
     */
    fun setDueDate(todoId: String, date: LocalDate): Single<TodoDto> =
        patch(todoId, JsonObject().apply { addProperty("due_date", date.format(DateTimeFormatter.ISO_LOCAL_DATE)) })

    fun clearDueDate(todoId: String): Single<TodoDto> =
        patch(todoId, JsonObject().apply {
            // Puts due_date in as an explicit JSON null instead of leaving the key out.
            add("due_date", JsonNull.INSTANCE)
        })

    fun setTitle(todoId: String, title: String): Single<TodoDto> =
        patch(todoId, JsonObject().apply { addProperty("title", title) })

    fun updateFields(
        todoId: String,
        fields: TodoFieldPatch,
        epoch: AccountEpochToken? = null,
    ): Single<TodoDto> = patch(todoId, fields.toJsonObject(), epoch = epoch)

    /** Deletes a todo. Emits [NotDeletableException] on 405 for sub-todos and meeting todos, [TodoApiException] for other API failures. */
    fun delete(todoId: String, epoch: AccountEpochToken? = null): Single<Unit> =
        api.deleteTodo(todoId, accountEpoch = epoch)
            .map { env ->
                if (env.success && env.data?.deleted == true) {
                    Unit
                } else {
                    // A successful envelope whose data is null or lacks deleted == true still
                    // fails here, with delete/unknown when the envelope carries no error.
                    throw TodoApiException(
                        env.error ?: TodoApiError("delete/unknown", "delete failed"),
                    )
                }
            }
            .onErrorResumeNext { e -> Single.error(translateError(e)) }

    /**
     * Shared by every edit method: it sends the body to updateTodo, unwraps with the action name
     * patch and translates errors.
     */
    private fun patch(
        todoId: String,
        body: JsonObject,
        epoch: AccountEpochToken? = null,
    ): Single<TodoDto> =
        api.updateTodo(todoId, body, accountEpoch = epoch)
            .map { unwrap(it, "patch") }
            .onErrorResumeNext { e -> Single.error(translateError(e)) }

    /**
     * Requires both success and non-null data; otherwise it throws the envelope error, or a
     * fallback whose code is the action plus /unknown, such as create/unknown.
     */
    private fun unwrap(env: ApiEnvelope<TodoDto>, action: String): TodoDto {
        if (!env.success || env.data == null) {
            throw TodoApiException(
                env.error ?: TodoApiError("$action/unknown", "$action failed"),
            )
        }
        return env.data
    }

    private fun translateError(e: Throwable): Throwable {
        if (e !is HttpException) return e
        val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        val err = parseError(raw)
        // If the parsed code is blank, the fallback code is http/ plus the status, so a 404 with
        // an empty body yields http/404 with httpStatus 404.
        return when {
            e.code() == 405 && err.code == "todo/sub-todo-not-deletable" ->
                NotDeletableException(err)
            e.code() == 405 && err.code == "todo/meeting-not-deletable" ->
                NotDeletableException(err)
            else -> TodoApiException(err.takeIf { it.code.isNotBlank() } ?: TodoApiError("http/${e.code()}", e.message()), httpStatus = e.code())
        }
    }

    private fun parseError(raw: String): TodoApiError {
        if (raw.isBlank()) return TodoApiError()
        return runCatching { errorGson.fromJson(raw, ApiEnvelope::class.java)?.error }.getOrNull() ?: TodoApiError()
    }

    companion object {
        private val errorGson: Gson = WireGson.instance

        /**
         * Public, so the same body can be built outside the repository; meeting id, client request
         * id and title are always included.
         */
        fun buildMeetingCreateBody(
            meetingId: String,
            clientRequestId: String,
            title: String,
            assignee: String? = null,
            dueDate: LocalDate? = null,
            priority: TodoPriority? = null,
        ): JsonObject = JsonObject().apply {
            addProperty("meeting_id", meetingId)
            addProperty("client_request_id", clientRequestId)
            addProperty("title", title)
            // Optional fields are left out entirely rather than sent as null, and a blank assignee
            // is dropped.
            assignee?.takeIf(String::isNotBlank)?.let { addProperty("assignee", it) }
            dueDate?.let { addProperty("due_date", it.format(DateTimeFormatter.ISO_LOCAL_DATE)) }
            // Priority is sent as its wire string, for example High.
            priority?.let { addProperty("priority", it.wire) }
        }
    }
}
