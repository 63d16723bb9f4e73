package com.bravavio.aiows.android.startup

/**
 * 冷启动首帧路由决策（纯函数；有效 session 优先 > 首次安装 Welcome > 无会话 Auth）。
 *
 * - [timeoutFallback] / [AuthSnapshot.UNREADABLE] 一律投 Auth + recovery 提示，不投 Home；
 *   无会话且 Welcome 状态未知时同样投 Auth + recovery 提示。
 * - [StartupDecision.promoteWelcomeToSeen]：仅 HOME 且 Welcome 状态不为 SEEN 时为真。
 */
object StartupRouteResolver {

    fun resolve(
        auth: AuthSnapshot,
        welcome: WelcomeState?,
    ): StartupDecision = when (auth) {
        AuthSnapshot.SESSION_USABLE -> StartupDecision(
            route = StartupRoute.HOME,
            promoteWelcomeToSeen = welcome != WelcomeState.SEEN,
            showRecoveryNotice = false,
        )
        AuthSnapshot.NO_SESSION -> when (welcome) {
            // An unknown Welcome state without a session falls back to Auth instead of guessing.
            null -> StartupDecision(StartupRoute.AUTH, false, showRecoveryNotice = true)
            WelcomeState.PENDING ->
                StartupDecision(StartupRoute.WELCOME, false, showRecoveryNotice = false)
            WelcomeState.SEEN ->
                StartupDecision(StartupRoute.AUTH, false, showRecoveryNotice = false)
        }
        AuthSnapshot.UNREADABLE -> StartupDecision(StartupRoute.AUTH, false, showRecoveryNotice = true)
    }

    /**
     * Same result as UNREADABLE: Auth with a recovery notice, never Home.
     */
    fun timeoutFallback(): StartupDecision = resolve(
        auth = AuthSnapshot.UNREADABLE,
        welcome = null,
    )
}
