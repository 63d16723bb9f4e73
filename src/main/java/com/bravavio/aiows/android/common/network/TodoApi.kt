package com.bravavio.aiows.android.common.network

import com.google.gson.JsonObject
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.ApiEnvelope
import com.bravavio.aiows.android.common.network.bean.DeletedResult
import com.bravavio.aiows.android.common.network.bean.TodoDto
import com.bravavio.aiows.android.common.network.bean.TodoListResponse

import io.reactivex.rxjava3.core.Single

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface TodoApi {

    /**
     * 创建 Todo。Returns the newly created Todo.
     */
    @POST("v3/todos")
    fun createTodo(
        @Body body: CreateTodoBody,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<ApiEnvelope<TodoDto>>

    /**
     * 创建会议行动项 Todo。
     */
    @POST("v3/todos")
    fun createMeetingTodo(
        @Body body: JsonObject,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<ApiEnvelope<TodoDto>>

    /**
     * 查询 Todo 列表。
     */
    @GET("v3/todos")
    fun listTodos(
        @Query("completed") completed: Boolean? = null,
        @Query("limit") limit: Int = 50,
        @Query("cursor") cursor: String? = null,
        @Query("source") source: String? = null,
        @Query("meeting_id") meetingId: String? = null,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<TodoListResponse>

    /**
     * 修改 Todo（完成态/标题/截止日），body 为要修改的字段。
     *
     * Returns the updated Todo.
     */
    @PATCH("v3/todos/{todo_id}")
    fun updateTodo(
        @Path("todo_id", encoded = true) todoId: String,
        @Body body: JsonObject,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<ApiEnvelope<TodoDto>>

    /**
     * 删除 Todo。
     */
    @DELETE("v3/todos/{todo_id}")
    fun deleteTodo(
        @Path("todo_id", encoded = true) todoId: String,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<ApiEnvelope<DeletedResult>>
}
