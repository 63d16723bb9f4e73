package com.bravavio.aiows.android.trans.retranscribe

/**
 * 后台重新转录任务的轮询调度——纯函数，无 Android 依赖，可在 JVM 上单测。
 *
 * 策略：任务刚提交的 [FAST_WINDOW_MS] 内以 [FAST_INTERVAL_MS] 快速探测；
 * 超过窗口仍未完成则降到 [SLOW_INTERVAL_MS] 保持低频，避免长转录持续打请求。
 * 终态由调用方负责停止轮询，与本函数无关。
 */
object RetranscribePollSchedule {

    /** 快速探测窗口：任务提交后此时长内高频轮询。 */
    private const val FAST_WINDOW_MS: Long = 60_000L

    /** 快速探测间隔。 */
    private const val FAST_INTERVAL_MS: Long = 5_000L

    /** 慢轮询间隔（超过快速窗口后）。 */
    private const val SLOW_INTERVAL_MS: Long = 15_000L

    /**
     * @param elapsedMs 自轮询开始（任务提交后）已过去的毫秒数。
     * @return 下一次轮询前应等待的毫秒数。
     */
    fun delayMs(elapsedMs: Long): Long =
        if (elapsedMs < FAST_WINDOW_MS) FAST_INTERVAL_MS else SLOW_INTERVAL_MS
}
