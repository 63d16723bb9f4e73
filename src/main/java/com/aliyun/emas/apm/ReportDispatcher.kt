/*
 * Sends report records to a remote endpoint and drives registered triggers that ask callers to
 * report. report() queues a ReportTask on a bounded thread pool, and that task runs sendReport: it
 * builds a JSON body, gzips it, signs it, POSTs it and writes the outcome back onto the same
 * ReportData. Triggers are grouped by periodicity in reporterTriggers. Each positive periodicity
 * owns one Runnable in periodicTasks, posted on the main looper; when it fires, it notifies its
 * group on the single trigger thread and then reposts itself. Lifecycle callbacks cancel those
 * timers on going to background, and on returning to foreground they notify every trigger and
 * restart the timers.
 */
package com.aliyun.emas.apm

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject
import com.aliyun.emas.apm.lifecycle.LifecycleObserver
import com.aliyun.emas.apm.logger.Logger
import com.aliyun.emas.apm.report.AppInfo
import com.aliyun.emas.apm.report.DeviceInfo
import com.aliyun.emas.apm.report.ReportData
import com.aliyun.emas.apm.report.ReportTrigger
import com.aliyun.emas.apm.report.Reporter
import com.aliyun.emas.apm.report.TriggerType
import com.aliyun.emas.apm.util.AppUtils
import com.aliyun.emas.apm.util.DeviceUtils
import com.aliyun.emas.apm.util.HmacUtils
import com.aliyun.emas.apm.util.NetworkUtils
import com.aliyun.emas.apm.util.UUIDUtils
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.ut.device.UTDevice
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets
import kotlin.io.use

/**
 * context feeds app and device details, apmOptions supplies the key, secret, channel and endpoint
 * choice, apmSession supplies the fallback session id, and startupTime supplies the default launch
 * time.
 */
class ReportDispatcher(
    private val context: Context,
    private val apmOptions: ApmOptions,
    private val apmSession: ApmSession,
    private val logger: Logger,
    private val startupTime: StartupTime
) : Reporter {

    /**
     * Gives pool threads the names reporter-1, reporter-2 and so on, in creation order.
     */
    private val threadCounter = AtomicInteger(1)
    /**
     * Bounded at 100 entries. With the pool's 3 core and 5 maximum threads, tasks wait here once 3
     * threads are busy. Extra threads start only when the queue is full, and execute throws
     * RejectedExecutionException after that, which report() turns into a failed result.
     */
    private val taskQueue: BlockingQueue<Runnable> = ArrayBlockingQueue<Runnable>(100)
    /**
     * Maps periodicity in milliseconds to its triggers, and key 0 means the triggers react to
     * lifecycle events only. registerTrigger moves a trigger between lists, so it sits in at most
     * one list. The map is a plain HashMap, so every read and write goes through triggersLock.
     */
    private val reporterTriggers = HashMap<Long, CopyOnWriteArrayList<ReportTrigger>>()
    /**
     * One Runnable per positive periodicity. Removal uses instance identity, so the same instance
     * is the one reposted and cancelled.
     */
    private val periodicTasks = ConcurrentHashMap<Long, Runnable>()
    /**
     * One thread runs every trigger notification, so this class never calls onReportTrigger on two
     * threads at once.
     */
    private val triggerExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "report-trigger")
    }
    private val triggersLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lifecycleObserver = object : LifecycleObserver {
        // Cancels the pending timers but leaves them in periodicTasks, so onForeground can repost
        // the same runnables.
        override fun onBackground(activity: Activity) {
            for ((_, value) in periodicTasks) {
                mainHandler.removeCallbacks(value)
            }
            // The outer catch covers execute itself rejecting the task.
            try {
                triggerExecutor.execute {
                    try {
                        notifyTriggers(TriggerType.SWITCHING_BG)
                    } catch (e: Exception) {
                        logger.e("trigger report error.", e)
                    }
                }
            } catch (e: Exception) {
                logger.e("trigger report error.", e)
            }
        }

        override fun onForeground(activity: Activity) {
            scheduleForegroundCheck()
        }
    }

    /**
     * Keeps 3 core threads, grows to 5 only when taskQueue is full, and retires the extra threads
     * after 60 seconds idle.
     */
    private val reportExecutor = ThreadPoolExecutor(
        3,
        5,
        60L,
        TimeUnit.SECONDS,
        taskQueue
    ) { runnable ->
        Thread(runnable, "reporter-${threadCounter.getAndIncrement()}")
    }

    /**
     * Registering at construction means lifecycle callbacks can arrive as soon as the instance
     * exists.
     */
    init {
        AppLifecycleSubject.getInstance().addObserver(lifecycleObserver)
    }

    override fun addReportTrigger(reportTrigger: ReportTrigger) {
        // The default period is 60000 ms, or one minute.
        registerTrigger(reportTrigger, 60000L)
    }

    /**
     * Scans every periodicity group. When removing the trigger empties a group, the group and its
     * timer are both dropped so no timer fires for nobody. An unknown trigger changes nothing.
     */
    override fun removeReportTrigger(reportTrigger: ReportTrigger) {
        synchronized(triggersLock) {
            val iterator = reporterTriggers.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val list = entry.value
                if (list.contains(reportTrigger)) {
                    list.remove(reportTrigger)
                    if (list.isEmpty()) {
                        iterator.remove()
                        periodicTasks[entry.key]?.let {
                            mainHandler.removeCallbacks(it)
                            periodicTasks.remove(entry.key)
                        }
                    }
                }
            }
        }
    }

    /**
     * A full pool does not throw to the caller: the rejection completes the Task at once with
     * success=false. In both paths the Task resolves to the same ReportData instance that was
     * passed in.
     */
    override fun report(data: ReportData): Task<ReportData> {
        val tcs = TaskCompletionSource<ReportData>()
        try {
            reportExecutor.execute(ReportTask(data, tcs))
        } catch (e: RejectedExecutionException) {
            logger.d("report task encounter exception.", e)
            data.success = false
            tcs.trySetResult(data)
        }
        return tcs.task
    }

    /**
     * Runs the whole send on the calling thread and blocks for up to the 10-second connect and
     * read timeouts.
     */
    override fun reportSync(data: ReportData): ReportData {
        return sendReport(data)
    }

    /**
     * Periodicity <= 0 goes to group 0, which has no timer. Values from 1 to 59999 are logged and
     * raised to 60000, so 30000 becomes 60000. Values of 60000 and above are kept as given, such
     * as 120000.
     */
    override fun addReportTrigger(reportTrigger: ReportTrigger, periodicity: Long) {
        if (periodicity <= 0L) {
            registerTrigger(reportTrigger, 0L)
            return
        }
        if (periodicity < 60000L) {
            logger.w(
                "report trigger periodicity too small, fallback to default. " +
                    "periodicity=" + periodicity + ", trigger=" + reportTrigger.name()
            )
            addReportTrigger(reportTrigger)
            return
        }
        registerTrigger(reportTrigger, periodicity)
    }

    /**
     * Moves the trigger into the group for periodicity and arms that group's timer if it has none
     * yet. An emptied old group is removed along with its timer.
     */
    private fun registerTrigger(trigger: ReportTrigger, periodicity: Long) {
        var shouldSchedule = false
        synchronized(triggersLock) {
            var oldPeriodicity: Long? = null
            for (entry in reporterTriggers) {
                val key = entry.key
                if (entry.value.contains(trigger)) {
                    oldPeriodicity = key
                    break
                }
            }
            // This return sits inside an inline synchronized block, so it leaves registerTrigger
            // entirely and schedules nothing.
            if (oldPeriodicity != null && oldPeriodicity == periodicity) {
                return
            }
            if (oldPeriodicity != null) {
                val oldList = reporterTriggers[oldPeriodicity]
                oldList?.remove(trigger)
                if (oldList == null || oldList.isEmpty()) {
                    reporterTriggers.remove(oldPeriodicity)
                    periodicTasks[oldPeriodicity]?.let {
                        mainHandler.removeCallbacks(it)
                        periodicTasks.remove(oldPeriodicity)
                    }
                }
            }
            var list = reporterTriggers[periodicity]
            if (list == null) {
                list = CopyOnWriteArrayList()
                reporterTriggers[periodicity] = list
            }
            // addIfAbsent keeps a trigger from being listed twice in one group.
            list.addIfAbsent(trigger)
            logger.d("add report trigger. periodicity=" + periodicity + ", trigger=" + trigger.name())
            // Group 0 never gets a timer.
            shouldSchedule = periodicity > 0L
        }
        // The lock is taken a second time, and triggers may be removed in between. That is why the
        // block re-checks containsKey before arming.
        if (shouldSchedule) synchronized(triggersLock) {
            // The runnable is stored and posted under the lock, and only while the periodicity
            // still has triggers, so a concurrent removal cannot leave a timer behind.
            val task = Runnable { schedulePeriodic(periodicity) }
            // putIfAbsent keeps an existing timer running and discards the new runnable. Adding a
            // second trigger to the 60000 group therefore does not reset its countdown. A new
            // timer first fires one full periodicity after posting.
            if (reporterTriggers.containsKey(periodicity) && periodicTasks.putIfAbsent(periodicity, task) == null) {
                mainHandler.removeCallbacks(task)
                mainHandler.postDelayed(task, periodicity)
            }
        }
    }

    private fun scheduleForegroundCheck() {
        try {
            // On the trigger thread, the code notifies every trigger with SWITCHING_FG only if the
            // app is still in the foreground, then reposts each timer with a full delay. The 60000
            // group next fires 60 s after returning, not after the time that was left.
            triggerExecutor.execute {
                try {
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        notifyTriggers(TriggerType.SWITCHING_FG)
                    }
                } catch (e: Exception) {
                    logger.e("trigger report error.", e)
                } finally {
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        for (entry in periodicTasks) {
                            val periodicity = entry.key
                            val runnable = entry.value
                            if (periodicity > 0L) {
                                mainHandler.removeCallbacks(runnable)
                                mainHandler.postDelayed(runnable, periodicity)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.e("trigger report error.", e)
            if (!AppLifecycleSubject.getInstance().isBackground()) {
                for (entry in periodicTasks) {
                    val periodicity = entry.key
                    val runnable = entry.value
                    if (periodicity > 0L) {
                        mainHandler.removeCallbacks(runnable)
                        mainHandler.postDelayed(runnable, periodicity)
                    }
                }
            }
        }
    }

    /**
     * Runs when a timer fires on the main thread and hands the work to the trigger thread. The
     * triggers are copied under the lock, so callbacks run without holding it and changes made
     * during the loop don't disturb iteration. Each trigger has its own try, so one failure
     * doesn't skip the rest.
     */
    private fun schedulePeriodic(periodicity: Long) {
        if (periodicity <= 0L) {
            return
        }
        try {
            triggerExecutor.execute {
                try {
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        val snapshot = synchronized(triggersLock) {
                            reporterTriggers[periodicity]?.toList() ?: emptyList()
                        }
                        for (trigger in snapshot) {
                            try {
                                trigger.onReportTrigger(TriggerType.PERIODIC)
                            } catch (e: Exception) {
                                logger.e("trigger report error.", e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.e("trigger report error.", e)
                } finally {
                    // Reposting after the callbacks finish measures the interval from the end of a
                    // round. With 60000 and callbacks taking 2 s, rounds start about 62 s apart.
                    // If the group was removed meanwhile, the lookup returns null and the chain
                    // stops. In background nothing is reposted until onForeground.
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        val runnable = periodicTasks[periodicity]
                        if (runnable != null) {
                            mainHandler.removeCallbacks(runnable)
                            mainHandler.postDelayed(runnable, periodicity)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.e("trigger report error.", e)
            if (!AppLifecycleSubject.getInstance().isBackground()) {
                val runnable = periodicTasks[periodicity]
                if (runnable != null) {
                    mainHandler.removeCallbacks(runnable)
                    mainHandler.postDelayed(runnable, periodicity)
                }
            }
        }
    }

    /**
     * Collects triggers from every group, including group 0, so lifecycle events reach all of
     * them. Callbacks run outside the lock.
     */
    private fun notifyTriggers(type: TriggerType) {
        val snapshot = synchronized(triggersLock) {
            val list = ArrayList<ReportTrigger>()
            for (entrySet in reporterTriggers.values) {
                list.addAll(entrySet.toList())
            }
            list
        }
        for (trigger in snapshot) {
            try {
                trigger.onReportTrigger(type)
            } catch (e: Exception) {
                logger.e("trigger report error.", e)
            }
        }
    }

    /**
     * Every failing step sets success=false and returns the same object. Only IOException is
     * mapped during the HTTP exchange; other exception types are not caught here.
     */
    private fun sendReport(data: ReportData): ReportData {
        // A fresh uuid per attempt goes into the body and the logs, so resending the same data
        // carries a different uuid.
        val uuid = UUIDUtils.getUUID()
        val body = buildBody(data, uuid) ?: run {
            logger.e("report data has error when transform to json. eventId=" + data.eventId + ", sessionId=" + data.sessionId)
            data.success = false
            return data
        }
        val compressedBody = compressBody(body) ?: run {
            logger.e("report data has error when transform to json. eventId=" + data.eventId + ", sessionId=" + data.sessionId)
            data.success = false
            return data
        }
        // Normalises the route to a single leading slash: "log/x" and "//log/x" both give
        // "/log/x", an empty path gives "/", and null gives "/log/upload".
        val route = data.path?.trimStart('/')?.let { "/$it" } ?: "/log/upload"
        // The system property overrides the host. Otherwise apmOptions.isOnline() picks between
        // the production and pre-release gateways.
        val baseUrl = System.getProperty("hera.api.origin") ?: if (apmOptions.isOnline()) {
            "https://apm-gateway.aliyuncs.com"
        } else {
            "https://pre-apm-gateway.aliyuncs.com"
        }
        val url = baseUrl + route
        // On failure the function returns before the try, so there is no connection to disconnect.
        val connection = runCatching { URL(url).openConnection() as HttpURLConnection }.getOrElse { error ->
            logger.e("report data error. errorMsg：" + error.message, error)
            data.success = false
            data.errorMsg = error.message
            return data
        }
        return try {
            connection.readTimeout = 10000
            connection.connectTimeout = 10000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setRequestProperty("x-apm-app-key", apmOptions.appKey)
            connection.setRequestProperty("x-apm-signature-algorithm", "EMAS-HMAC-V1")
            // The signature covers the gzipped bytes, which are exactly the bytes sent.
            connection.setRequestProperty("x-apm-signature", signBody(compressedBody))
            connection.setRequestProperty("x-apm-compression", "gzip")
            writeBody(connection, compressedBody)
            readResponse(connection, data, uuid)
        } catch (e: IOException) {
            logger.e("report data fail.", e)
            data.success = false
            data
        } finally {
            connection.disconnect()
        }
    }

    private fun writeBody(connection: HttpURLConnection, body: ByteArray) {
        // use closes the output stream after the write, completing the request body.
        connection.outputStream.use { output ->
            output.write(body)
            output.flush()
        }
    }

    /**
     * Only HTTP 200 counts as success, so even 201 or 204 is reported as failure. The body is read
     * only when needResponse is set, and a failed read leaves response null while the report still
     * counts as sent.
     */
    private fun readResponse(connection: HttpURLConnection, data: ReportData, uuid: String): ReportData {
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            var response: String? = null
            if (data.needResponse) {
                // Lines are joined without separators
                response = runCatching {
                    // A null input stream or any read error yields null through runCatching.
                    connection.inputStream?.use { input ->
                        input.bufferedReader(Charsets.UTF_8).use { reader -> reader.lineSequence().joinToString("") }
                    }
                }.getOrNull()
            }
            logger.d("report data success. eventId=" + data.eventId + ", sessionId=" + resolveSessionId(data) + ", uuid=" + uuid)
            data.success = true
            data.response = response
            return data
        }
        // The server's error body becomes errorMsg. A missing or unreadable error stream gives "".
        val errorMsg = runCatching {
            connection.errorStream?.use { input ->
                input.bufferedReader(Charsets.UTF_8).use { reader -> reader.lineSequence().joinToString("") }
            }
        }.getOrNull().orEmpty()
        logger.e(
            "report data error. eventId=" + data.eventId + ", sessionId=" + resolveSessionId(data) +
                ", uuid=" + uuid + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
        )
        data.success = false
        data.errorMsg = errorMsg
        return data
    }

    /**
     * Any exception while building is logged and turned into null, which sendReport treats as
     * failure. Values already set on data win over collected ones for launchTime, app, device and
     * user.
     */
    private fun buildBody(data: ReportData, uuid: String): String? {
        return runCatching {
            val json = JSONObject().apply {
                put("eventId", data.eventId)
                put("eventTime", data.eventTime)
                // A null launchTime falls back to the recorded process start time.
                put("launchTime", data.launchTime ?: startupTime.epochMillis)
                put("payload", data.payload)
                put("sdk", data.sdk.toJson())
                put("sampleRate", data.sampleRate.toFloat())
                put("sessionId", resolveSessionId(data))
                put("protocolVersion", "1.0")
                put("platform", "android")
                put("utdid", UTDevice.getUtdid(context))
                put("uuid", uuid)
                val appInfo = data.appInfo?.toJson() ?: run {
                    val packageName = context.packageName
                    val versionName = AppUtils.getVersionName(context)
                    val versionCode = AppUtils.getVersionCode(context)
                    val channel = apmOptions.channel
                    AppInfo(packageName, versionName, versionCode, channel).toJson()
                }
                put("app", appInfo)
                val deviceInfo = data.deviceInfo?.toJson() ?: run {
                    val brand = Build.BRAND
                    // The privacy switches blank these fields to "" instead of leaving them out,
                    // so the device object always has the same keys.
                    val model = if (PrivacySwitchControl.getInstance().isCollectDeviceModel()) Build.MODEL else ""
                    val osVersion = if (PrivacySwitchControl.getInstance().isCollectOsVersion()) Build.VERSION.RELEASE else ""
                    val language = DeviceUtils.getLanguage()
                    val screenResolution = if (PrivacySwitchControl.getInstance().isCollectScreenResolution()) DeviceUtils.getResolution(context) else ""
                    val cpuArchitecture = DeviceUtils.getDeviceArchitecture()
                    val cpu = DeviceUtils.getDeviceCores()
                    val ram = DeviceUtils.calculateTotalRamInBytes(context)
                    val disk = DeviceUtils.getDiskSpace()
                    val isEmulator = DeviceUtils.isEmulator(context)
                    val deviceState = DeviceUtils.getDeviceState(context)
                    val isRoot = DeviceUtils.isRooted(context)
                    DeviceInfo(
                        brand,
                        model,
                        osVersion,
                        language,
                        screenResolution,
                        cpuArchitecture,
                        cpu,
                        ram,
                        disk,
                        isEmulator,
                        deviceState,
                        "",
                        "",
                        isRoot
                    ).toJson()
                }
                put("device", deviceInfo)
                val network = JSONObject().apply {
                    // Both network fields follow the same switch, so they are either both filled
                    // or both "".
                    put("carrier", if (PrivacySwitchControl.getInstance().isCollectNetworkInfo()) NetworkUtils.getCarrier(context) else "")
                    put("access", if (PrivacySwitchControl.getInstance().isCollectNetworkInfo()) NetworkUtils.getNetworkType(context) else "")
                }
                put("network", network)
                // A non-null but empty user object omits the field and does not fall back to the
                // stored user. Only a null user uses UserInfoHolder, and only when the id or the
                // nick is non-empty; the missing one is sent as "".
                val user = data.user
                if (user != null) {
                    if (user.length() > 0) {
                        put("user", user)
                    }
                } else {
                    val userStore = UserInfoHolder
                    if (!TextUtils.isEmpty(userStore.getUserId()) || !TextUtils.isEmpty(userStore.getUserNick())) {
                        val userInfo = JSONObject()
                        userInfo.put("id", userStore.getUserId() ?: "")
                        userInfo.put("nick", userStore.getUserNick() ?: "")
                        put("user", userInfo)
                    }
                }
                // clientTime is the moment the body was built, separate from the caller's
                // eventTime.
                put("clientTime", System.currentTimeMillis())
            }
            json.toString()
        }.onFailure { error ->
            logger.e("report body build error. eventId=" + data.eventId + ", sessionId=" + data.sessionId + ", errorMsg=" + error.message)
        }.getOrNull()
    }

    /**
     * A null or empty sessionId falls back to the current session's id.
     */
    private fun resolveSessionId(data: ReportData): String? {
        return if (TextUtils.isEmpty(data.sessionId)) {
            apmSession.sessionId
        } else {
            data.sessionId
        }
    }

    /**
     * Returns null on any compression error. The output is read after use has closed the gzip
     * stream, so the gzip trailer is included.
     */
    private fun compressBody(body: String): ByteArray? {
        return runCatching {
            val output = ByteArrayOutputStream()
            GZIPOutputStream(output).use { gzip ->
                gzip.write(body.toByteArray(Charsets.UTF_8))
                gzip.finish()
            }
            output.toByteArray()
        }.onFailure { error ->
            logger.e("report body zip error. errorMsg：" + error.message)
        }.getOrNull()
    }

    /**
     * HMAC over appKey concatenated with the MD5 string of the compressed body, keyed by
     * appSecret.
     */
    private fun signBody(body: ByteArray): String {
        val md5 = HmacUtils.getMD5String(body)
        return HmacUtils.getHmac(apmOptions.appKey + md5, apmOptions.appSecret)
    }

    /**
     * Bridges the pool thread to the Task returned by report().
     */
    private inner class ReportTask(
        private val reportData: ReportData,
        private val tcs: TaskCompletionSource<ReportData>
    ) : Runnable {
        override fun run() {
            val result = sendReport(reportData)
            // trySetResult ignores a second completion instead of throwing.
            tcs.trySetResult(result)
        }
    }
}
