/*
 * Uploads Java leak report files from the app's report directory and removes them once they are
 * handled. enqueue packs a session id and a send-old flag into an Intent, and onHandleWork reads
 * them back on the JobIntentService worker thread. It then parses each file into ReportData and
 * passes it to the shared reporter. Files that fail to parse are deleted at once. Parsed files are
 * deleted only by cleanUpReportFile after the upload succeeds, so failed uploads stay for a later
 * run.
 */
package com.aliyun.emas.apm.mem.monitor.javaleak.send

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.aliyun.emas.apm.mem.monitor.FileStore2
import com.aliyun.emas.apm.mem.monitor.MemMonitor
import com.aliyun.emas.apm.report.AppInfo
import com.aliyun.emas.apm.report.ReportData
import com.aliyun.emas.apm.report.Sdk
import com.google.android.gms.tasks.Task
import org.json.JSONException
import org.json.JSONObject

class JavaLeakService : JobIntentService() {

    companion object {
        // extras
        private const val EXTRA_Session_ID = "extra_sessionId";
        public  const val EXTRA_SEND_OLD = "extra_send_old";

        /**
         * JobIntentService expects one job id for every enqueueWork call to the same service
         * class. With the defaults, every file in the directory is sent.
         */
        fun enqueue(context: Context, sessionId: String = "", sendOld: Boolean = false) {
            val intent = Intent(context, JavaLeakService::class.java)
            intent.putExtra(EXTRA_Session_ID, sessionId)
            intent.putExtra(EXTRA_SEND_OLD, sendOld)
            enqueueWork(context, JavaLeakService::class.java, 6191610, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        // Without a reporter the job ends early and all files stay on disk.
        val reporter = MemMonitor.instance().reporter ?: return
        val reportDir = FileStore2(applicationContext).javaLeakReportDir
        val sendOld = intent.getBooleanExtra(EXTRA_SEND_OLD, false)
        val sessionId = intent.getStringExtra(EXTRA_Session_ID)
        // When sending old reports, skip the file of the given (current) session
        reportDir.listFiles()?.filter {
            // A file such as s1.json gives session id s1 and event id json. When sendOld is set,
            // the file named after the passed session is skipped.
            return@filter it.isFile && (!sendOld || it.nameWithoutExtension != sessionId)
        }?.forEach {
            val reportData = try {
                val jsonObj = JSONObject(it.readText())
                val payload = jsonObj.getJSONObject("payload")
                val eventTime = jsonObj.getLong("eventTime")
                val sampleRate = jsonObj.getDouble("sampleRate")
                val sdk = jsonObj.getJSONObject("sdk")
                val app = jsonObj.getJSONObject("app")
                // Files without launchTime use eventTime in its place.
                val launchTime = if (jsonObj.has("launchTime")){
                    jsonObj.optLong("launchTime")
                }else {
                    eventTime
                }
                ReportData(
                    eventId = it.extension,

                    eventTime = eventTime,
                    launchTime = launchTime,
                    payload = payload,
                    sdk = Sdk.fromJson(sdk),
                    appInfo = AppInfo.fromJson(app),
                    sampleRate = sampleRate.toFloat(),

                    sessionId = it.nameWithoutExtension,
                    file = it
                )
            } catch (e: JSONException) {
                null
            }
            if (reportData != null) {
                reporter.report(reportData).continueWith(::cleanUpReportFile)
            } else {
                // A file that cannot be parsed would fail the same way on every run, so it is
                // deleted rather than retried.
                it.delete()
            }
        }
    }

    /**
     * Runs when the upload task completes. A failed upload keeps its file so a later pass can send
     * it again.
     */
    private fun cleanUpReportFile(task: Task<ReportData>) {
        val result = task.result
        if (result.success) {
            result.file?.delete()
        }
    }
}
