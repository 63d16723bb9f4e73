/*
 * Sends ReportData either asynchronously as a Play services Task or synchronously, and registers
 * or removes the ReportTrigger callbacks that can start reports.
 */
package com.aliyun.emas.apm.report

import com.google.android.gms.tasks.Task

interface Reporter {
    fun report(
        data: ReportData): Task<ReportData>;

    fun reportSync(data:ReportData):ReportData

    fun addReportTrigger(reportTrigger: ReportTrigger, periodicity: Long)

    fun addReportTrigger(reportTrigger: ReportTrigger)

    fun removeReportTrigger(reportTrigger: ReportTrigger)
}
