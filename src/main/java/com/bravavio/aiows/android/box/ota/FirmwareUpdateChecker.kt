/*
 * Checks the cloud for newer wifi or mcu firmware for the connected BLE device and saves each
 * component's verdict in SharedPreferences, tagged with the device context's cache key so that
 * readers ignore results left by another device. maybeCheck debounces, then bumps a per-component
 * generation and launches a coroutine that awaits the Rx API call; only a response whose context
 * and generation are both unchanged reaches record. record writes the release JSON, context,
 * timestamp and flag/version through store. promptSources is an in-memory marker of which context
 * produced each verdict, and clearForDeviceChange invalidates in-flight requests and wipes stored
 * keys when the device switches.
 */
package com.bravavio.aiows.android.box.ota

import android.util.Log

import com.google.gson.Gson
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.UpdateCheckResolver
import com.bravavio.aiows.android.common.network.UpdateCheckResult
import com.bravavio.aiows.android.common.network.bean.FirmwareLatest
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await

/**
 * 固件更新检查层（设备侧）。
 *
 * 按组件（wifi / mcu）向云端检查新固件，并把结果与当前设备上下文一起持久化，
 * 供设备页与全局弹窗复用。
 */
object FirmwareUpdateChecker {

    private const val TAG = "FirmwareUpdateChecker"

    /**
     * 持久化到 SharedPreferencesUtil 的版本比较结果，供跨页面复用：
     *  - KEY_UPDATE_AVAILABLE：是否发现新固件（Bool）
     *  - KEY_UPDATE_VERSION：最新固件版本号（String）
     */
    private const val KEY_UPDATE_AVAILABLE = "firmware_update_available"
    private const val KEY_UPDATE_VERSION = "firmware_update_version"
    /**
     * Epoch millis of the last record for the component; maybeCheck reads it for the six-hour
     * debounce.
     */
    private const val KEY_CHECK_AT = "firmware_check_at"
    /**
     * Holds the producing context's cacheKey; ownsStoredResult compares the current context
     * against it.
     */
    private const val KEY_CONTEXT = "firmware_check_context"
    /**
     * JSON of FirmwareHomePromptRelease, or an empty string when the last verdict had no release.
     */
    private const val KEY_RELEASE = "firmware_prompt_release_v1"

    private val promptGson = Gson()
    /** 两次更新版本检测的最小间隔（毫秒），用于防抖：距离上次检测不足 6 小时则不再检测。 */
    private const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

    /**
     * Per-component generation counter: each new request and each device change increments it, and
     * a response is applied only if the value still equals the one captured at launch.
     */
    internal val requests = mutableMapOf<String, Long>()
    /**
     * Not persisted, so after a process restart availablePromptRelease returns null and
     * promptReady is false until maybeCheck runs for that component.
     */
    private val promptSources = mutableMapOf<String, FirmwareReleaseContext>()
    /**
     * The coroutine resumes on the main thread, so the maps above are mutated there; SupervisorJob
     * keeps one failed check from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** 当前已连接设备的固件身份；空表示尚未拿齐。 */
    internal fun currentContext(): FirmwareReleaseContext? =
        FirmwareReleaseContext.current(BleDeviceManager.getInstance(HeraApp.getInstance()))

    /**
     * With no context or a null cacheKey, stored data counts as foreign, so hasUpdate is false and
     * availableVersion is "".
     */
    private fun ownsStoredResult(component: String): Boolean {
        val ctx = currentContext() ?: return false
        val key = ctx.cacheKey() ?: return false
        return key == SharedPreferencesUtil.getString(key(KEY_CONTEXT, component), "")
    }

    /**
     * For example, "firmware_update_version" for wifi but "firmware_update_version_mcu" for mcu.
     */
    private fun key(base: String, component: String): String =
        if (component == "wifi") base else "${base}_$component"

    /** 当前设备任一组件是否存在可展示的新固件。 */
    fun hasUpdate(): Boolean =
        hasUpdate("wifi") || hasUpdate("mcu")

    /** 某个固件组件是否存在可展示的新版本。 */
    fun hasUpdate(component: String): Boolean =
        ownsStoredResult(component) &&
            SharedPreferencesUtil.getBoolean(key(KEY_UPDATE_AVAILABLE, component), false)

    /**
     * 取某组件暂存的可用（最新）版本号。
     * 结果不属于当前设备或无结果时返回 ""。
     */
    fun availableVersion(component: String): String =
        if (ownsStoredResult(component)) SharedPreferencesUtil.getString(key(KEY_UPDATE_VERSION, component), "") else ""

    /** 当前设备页和全局弹窗共用同一份已保存的 prompt release；仅在属于当前设备上下文时返回。 */
    internal fun availablePromptRelease(component: String): FirmwareHomePromptRelease? {
        // Needs both a stored update and a verdict recorded or confirmed in this process for the
        // same context.
        if (!hasUpdate(component) || promptSources[component] != currentContext()) return null
        // Malformed JSON is swallowed here; an empty stored string makes Gson return null.
        return runCatching {
            promptGson.fromJson(
                SharedPreferencesUtil.getString(key(KEY_RELEASE, component), ""),
                FirmwareHomePromptRelease::class.java,
            )?.takeIf {
                // A release whose version no longer matches the stored available version, or whose
                // url is blank, is treated as absent.
                it.component == component &&
                    it.version == availableVersion(component) &&
                    it.url.isNotBlank()
            }
        }.getOrNull()
    }

    /** 本轮 BLE identity snapshot 是否已经拿到全部可检查组件的 prompt verdict。 */
    fun promptReady(): Boolean {
        val ctx = currentContext() ?: return false
        val requested = listOf("mcu", "wifi")
            .filter(ctx::canCheck)
        // If the context can check neither component, it is ready at once; otherwise each
        // checkable component must have been marked by record or by the debounce path.
        return requested.isEmpty() ||
            requested.all { promptSources[it] == ctx }
    }

    /**
     * 检查某个组件的固件更新；
     * 成功后写入持久作用域，失败不更新旧状态。
     *
     * @param currentVersion 设备当前固件版
     */
    fun maybeCheck(component: String, currentVersion: String, force: Boolean = false) {
        // A caller version that differs from the context's version for this component after
        // trimming results in no request.
        val version = currentVersion.trim()
        val ctx = currentContext()
        if (
            ctx == null ||
            !ctx.canCheck(component)
            || version != ctx.version(component)
        ) return

        // The debounce applies only when not forced and when the stored result belongs to this
        // device.
        if (!force && ownsStoredResult(component)) {
            val lastCheck = SharedPreferencesUtil.getLong(key(KEY_CHECK_AT, component), 0L)
            // Negative elapsed time from a clock moved back, or six hours or more, falls outside
            // the range and forces a request. After a restart with an update stored,
            // availablePromptRelease is null because promptSources is empty, so a request is made
            // anyway.
            val elapsed = System.currentTimeMillis() - lastCheck
            // 同一上下文内执行防抖；已有更新但缺少可用的 prompt release 时仍重新检查。
            if (
                elapsed in 0 until CHECK_INTERVAL_MS &&
                (!hasUpdate(component) || availablePromptRelease(component) != null)
            ) {
                // Reuses the stored verdict for this context, which lets promptReady count the
                // component.
                promptSources[component] = ctx
                return
            }
        }
        // For example, requests["mcu"] == 3 becomes 4, and the coroutine keeps 4 to compare
        // against later.
        val generation = (requests[component] ?: 0L) + 1L
        requests[component] = generation
        // Until the response is recorded, promptReady is false and availablePromptRelease returns
        // null for this component.
        promptSources.remove(component)

        // 仅当设备上下文与请求代数仍是发起时的值才写入结果，避免旧响应覆盖新设备状态。
        scope.launch {
            try {
                // Only "mr20" also sends both current versions; other device types pass null for
                // them.
                val dt = ctx.deviceType
                val envelope = ApiClient.apiService.checkFirmwareVersion(
                    dt,
                    component,
                    version,
                    currentMcuVersion = ctx.mcu.takeIf { dt == "mr20" },
                    currentWifiVersion = ctx.wifi.takeIf { dt == "mr20" },
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .await()
                // 用户可能在请求返回前切换设备；丢弃不属于当前身份的 stale response。
                if (ctx != currentContext() || requests[component] != generation) return@launch
                // Failed keeps the old stored state; any result other than Failed or Available
                // records "no update" with a null version, which clears the flag and release.
                when (val result = UpdateCheckResolver.resolveFirmware(envelope)) {
                    is UpdateCheckResult.Failed -> {
                        Log.w(TAG, "固件检查失败($component): ${result.reason}")
                        return@launch
                    }
                    // ctx.resolve 校验元数据是否受当前设备支持；不支持则不亮红点。
                    is UpdateCheckResult.Available -> {
                        val latest = result.latest
                        // Returning here, as on failure or exception, skips record, so
                        // promptSources stays cleared and promptReady remains false for this
                        // component.
                        if (ctx.resolve(component, latest) == null) {
                            Log.w(
                                TAG,
                                "固件更新元数据不受支持，不亮红点: requested=$component " +
                                    "response=${latest.component} profile=${latest.otaProfile} " +
                                    "lenWidth=${latest.lenWidth}",
                            )
                            return@launch
                        }
                        record(component, latest.version, ctx, latest)
                    }
                    else -> record(component, null, ctx)
                }
            } catch (e: Exception) {
                // Network and parse errors end here without touching stored state.
                Log.w(TAG, "固件静默检查失败($component): ${e.javaClass.simpleName}", e)
            }
        }
    }

    /** OTA/设备侧入口可明确结束某个组件本次发现。 */
    fun clear(component: String) {
        // Context, timestamp and release keys stay in place, so a non-forced maybeCheck within six
        // hours of the last record returns without a request.
        store(component, false, "")
    }

    /** 设备变化时，逐组件废弃 stale response 并清理旧状态。 */
    fun clearForDeviceChange() {
        // Incrementing each generation makes any in-flight response fail its generation check and
        // be dropped.
        listOf("wifi", "mcu").forEach { component ->
            requests[component] = (requests[component] ?: 0L) + 1L
            promptSources.remove(component)
            // Computed before the removals, since those would hide the previous result.
            val changed =
                SharedPreferencesUtil.getBoolean(key(KEY_UPDATE_AVAILABLE, component), false) ||
                    SharedPreferencesUtil.getString(key(KEY_UPDATE_VERSION, component), "").isNotBlank()
            // 上下文键与结果一并清理；下一台设备页冷启动不会读取旧台结果。
            SharedPreferencesUtil.removeKey(key(KEY_CONTEXT, component))
            SharedPreferencesUtil.removeKey(key(KEY_CHECK_AT, component))
            SharedPreferencesUtil.removeKey(key(KEY_UPDATE_AVAILABLE, component))
            SharedPreferencesUtil.removeKey(key(KEY_UPDATE_VERSION, component))
            SharedPreferencesUtil.removeKey(key(KEY_RELEASE, component))
            // 仅在原先有结果时投递 false，让页面及时撤下旧状态。
            if (changed) {
                EventBusUtils.post(AppEvent.FirmwareUpdateAvailableEvent(false, "", component))
            }
        }
    }

    /**
     * Internal entry shared with maybeCheck; it re-checks the context because a caller may pass a
     * context that is no longer current.
     */
    internal fun record(
        component: String,
        availableVersion: String?,
        source: FirmwareReleaseContext,
        release: FirmwareLatest? = null,
    ) {
        // 返回时目标设备已变则不写当前状态。
        if (source != currentContext()) return
        promptSources[component] = source
        val updateKey = key(KEY_RELEASE, component)
        val previousRelease = SharedPreferencesUtil.getString(updateKey, "")
        // A null release, meaning no update, is encoded as an empty string below.
        val storedRelease = release?.let {
            FirmwareHomePromptRelease(
                component = component,
                version = it.version,
                sequence = it.versionSeq,
                md5 = it.md5,
                size = it.size,
                url = it.url,
            )
        }
        val encodedRelease = storedRelease?.let(promptGson::toJson).orEmpty()
        SharedPreferencesUtil.putString(updateKey, encodedRelease)
        // The context key must be written before store, because store's change check uses
        // hasUpdate and availableVersion, which only count results owned by the current context.
        SharedPreferencesUtil.putString(key(KEY_CONTEXT, component), source.cacheKey())
        SharedPreferencesUtil.putLong(key(KEY_CHECK_AT, component), System.currentTimeMillis())
        store(component, availableVersion != null, availableVersion.orEmpty())
        // 同一台设备上版本可相同但下载页/base/md5 已变；这种切换也必须立即替换弹窗来源。
        if (previousRelease != encodedRelease) {
            // This can fire in addition to store's event, so a listener may receive the same event
            // twice when both the version and the release changed.
            EventBusUtils.post(
                AppEvent.FirmwareUpdateAvailableEvent(
                    availableVersion != null,
                    availableVersion.orEmpty(),
                    component
                )
            )
        }
    }

    private fun store(component: String, available: Boolean, version: String) {
        // Compared against the visible values, which are false and "" if the stored context
        // belongs to another device; writing false and "" in that case posts nothing.
        val changed = available != hasUpdate(component) || version != availableVersion(component)
        SharedPreferencesUtil.putBoolean(key(KEY_UPDATE_AVAILABLE, component), available)
        SharedPreferencesUtil.putString(key(KEY_UPDATE_VERSION, component), version)
        if (changed) {
            EventBusUtils.post(AppEvent.FirmwareUpdateAvailableEvent(available, version, component))
        }
    }
}
