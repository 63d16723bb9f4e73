package com.bravavio.aiows.android.subscription

/**
 * 购买身份守门：执行前校验当前 appUserId 与期望用户 ID 一致。
 * - 相等 → 直接执行；
 * - 不等 → logIn 对齐，成功后再校验；失败或仍不等 → 拒绝并通过 onBlocked 上报原因。
 *
 * 纯逻辑注入，不依赖 Android。
 */
class SubscriptionIdentityGuard(
    private val currentAppUserId: () -> String?,
    private val logIn: (userId: String, completion: (created: Boolean) -> Unit) -> Unit,
    private val onBlocked: (reason: String) -> Unit,
) {

    /** 校验身份后执行 action；不可校验/无法对齐则 onRejected。先规范化 expected=trim，空视为未登录。 */
    fun withVerifiedIdentity(expectedUserId: String?, onRejected: () -> Unit, action: () -> Unit) {
        // Whitespace-only or null IDs become empty and are rejected as signed out.
        val expected = expectedUserId?.trim().orEmpty()
        if (expected.isEmpty()) {
            reject("no signed-in user", onRejected)
            return
        }
        if (matches(expected)) {
            action()
            return
        }
        // The result is read only in the completion callback, which may run later; identity is
        // checked again there, because login success alone does not prove the ID now matches.
        logIn(expected) { created ->
            if (!created) {
                reject("logIn failed", onRejected)
            } else if (matches(expected)) {
                action()
            } else {
                reject("identity still mismatched after logIn", onRejected)
            }
        }
    }

    // 规范比较：当前 ID trim 后与已 trim 的期望 ID 比较。
    private fun matches(expected: String): Boolean = currentAppUserId()?.trim() == expected

    /**
     * onBlocked always runs before onRejected, so the reason is reported before the caller reacts.
     */
    private fun reject(reason: String, onRejected: () -> Unit) {
        onBlocked(reason)
        onRejected()
    }
}
