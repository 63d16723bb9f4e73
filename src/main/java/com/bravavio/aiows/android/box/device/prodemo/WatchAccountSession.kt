/*
 * Polls the account token every 300 ms while the scope is active; a missing or invalid token stops
 * observation and finishes the activity.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 协程：每 300 毫秒检查账号令牌，失效时停止观察并退出。
 * @param scope 所属作用域，不再活跃时结束轮询
 * @receiver 当前活动
 */
internal suspend fun ProDemoActivity.watchAccountSession(scope: CoroutineScope) {
    while (scope.isActive) {
        val token = accountToken
        if (token == null || !accountGate.isTokenValid(token)) {
            model.stopObserving()
            finish()
            return
        }
        delay(300L)
    }
}
