package com.aliyun.emas.apm.report

/**
 * Says whether a report was fired by a timer or by the app moving between foreground and
 * background.
 */
enum class TriggerType {
    PERIODIC,//定时上报
    SWITCHING_FG,//前台切换
    SWITCHING_BG//后台切换
}
