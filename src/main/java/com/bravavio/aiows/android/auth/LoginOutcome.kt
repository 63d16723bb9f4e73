package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.auth.proxy.UserSession

/**
 * 登录结果。
 *
 * 要么会话已就绪，要么在线终端达到上限，需先征得用户确认再用 `takeoverTicket` 接管。
 */
sealed interface LoginOutcome {

    /** 会话就绪。 */
    data class SessionReady(
        val session: UserSession,
        /** 登录时用户的账户状态；`pending_deletion` 表示账号待删除。 */
        val accountStatus: String? = null,
        /** 账号可恢复的截止时间（原始文本）。 */
        val recoverableUntil: String? = null
    ) : LoginOutcome {
        /**
         * Only the exact lowercase "pending_deletion" counts; a null or any other status reads as
         * not pending deletion.
         */
        val isPendingDeletion: Boolean
            get() = accountStatus == "pending_deletion"

        /**
         * Prints only the pending-deletion flag, so the session, its tokens and the recovery
         * deadline stay out of logs.
         */
        override fun toString(): String =
            "SessionReady(pendingDeletion=$isPendingDeletion)"
    }

    /**
     * 在线终端达到上限，需用户确认接管。
     *
     * @property takeoverTicket  接管凭证
     * @property clientInstanceId 本次登录使用的客户端实例 ID
     * @property limit 在线终端上限
     * @property activeSessions 当前在线会话数
     * @property expiresIn 接管凭证的有效期
     */
    class SessionLimitReached(
        val takeoverTicket: String,
        val clientInstanceId: String,
        val limit: Int,
        val activeSessions: Int,
        val expiresIn: Int,
        /** 会话邮箱（可空）。 */
        val email: String? = null
    ) : LoginOutcome {
        // 只输出上限，不带出接管凭证等字段。
        override fun toString(): String = "SessionLimitReached(limit=$limit)"
    }
}
