/*
 * Callback started by a report trigger and told which TriggerType caused it.
 */
package com.aliyun.emas.apm.report

/**
 * 上报触发器，可以通过 Reporter.addReportTrigger 注册到reporter中
 */
interface ReportTrigger {
    fun name(): String;
    fun onReportTrigger(triggerType: TriggerType)
}
