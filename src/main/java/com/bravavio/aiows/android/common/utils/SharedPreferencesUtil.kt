/*
 * Wraps one private SharedPreferences file, named by PREF_NAME, in a process-wide object that must
 * get init before any other member is used, since the preferences getter throws
 * IllegalStateException until then. Keys holds the key names, and the typed properties read and
 * write those keys with fixed defaults. Plain put and remove methods write through apply() and
 * report nothing, while the Sync variants and putValuesSync use commit() and return whether the
 * write reached disk. The WiFi and firmware version keys are tied to a device owner:
 * ensureDeviceVersionOwner clears them when the owner changes, deviceVersionsBelongTo checks the
 * owner, and clearDeviceVersions drops all three keys.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences工具类
 * 提供存储和读取键值对数据的便捷方法
 */
object SharedPreferencesUtil {

    /**
     * SharedPreferences文件名
     */
    private const val PREF_NAME = "hera_app_preferences"

    /**
     * 键常量集合 - 集中管理所有SharedPreferences键
     */
    object Keys {
        /** AI 服务协议同意标志 */
        const val AI_CONSENT_ACCEPTED = "ai_consent_accepted"

        /**
         * 已同意的 AI 协议版本号
         */
        const val AI_CONSENT_VERSION = "ai_consent_version"

        /** 声纹建模同意标志 */
        const val VOICEPRINT_CONSENT_ACCEPTED = "voiceprint_consent_accepted"

        /**
         * 设备同步到的语音盒子已连接WIFI的名字
         */
        const val DEVICE_WIFI_SSID = "device_wifi_ssid"

        /**
         * 连接 WIFI 的密码, 与 [DEVICE_WIFI_SSID] 一起更新
         */
        const val DEVICE_WIFI_PASSWORD = "device_wifi_password"

        /**
         * 设备WIFI版本号
         */
        const val DEVICE_WIFI_VERSION = "device_wifi_version"

        /**
         * 设备固件版本号
         */
        const val DEVICE_FIRMWARE_VERSION = "device_firmware_version"

        /**
         * 设备版本号缓存所属设备的 BLE MAC 地址。
         *
         * 归属设备变化时清除 WiFi/固件版本号，并记录当前设备。
         */
        const val DEVICE_VERSION_OWNER = "device_version_owner_mac"

        /**
         * 设备是否已连接WIFI
         */
        const val DEVICE_WIFI_CONNECTED = "device_wifi_connected"

        /**
         * WIFI首次配网是否成功
         */
        const val WIFI_FIRST_TIME_CONFIGURED = "wifi_first_time_configured"

        /**
         * 最后关闭WIFI的时间(毫秒)
         */
        const val LAST_WIFI_SHUTDOWN_TIME = "last_wifi_shutdown_time"

        /**
         * 最近进入录音会话的时间戳(ms)
         */
        const val LAST_RECORDING_START_AT = "last_recording_start_at"

        /**
         * 最近录音会话是否处于录音中
         */
        const val LAST_RECORDING_IN_PROGRESS = "last_recording_in_progress"

        /**
         * 最近一次会话终止是否由用户主动发起
         */
        const val LAST_TERMINATION_USER_INITIATED = "last_termination_user_initiated"

        /**
         * 用户是否允许自动上传软件使用统计信息。
         */
        const val USAGE_STATS_ENABLED = "usage_stats_enabled"

        /**
         * 是否在传输成功后删除设备文件以释放存储空间
         */
        const val DELETE_DEVICE_FILE_AFTER_SYNC = "delete_device_file_after_sync"

        /**
         * 用户在同步面板里主动关闭进度弹窗后，录音保持不转写的设备文件名集合。
         */
        const val DISMISSED_DEVICE_FILES = "dismissed_device_files"

        /**
         * 已同步的设备文件列表
         */
        const val SYNCED_DEVICE_FILES = "synced_device_files"

        /**
         * [DISMISSED_DEVICE_FILES] 的隔离区
         */
        const val DISMISSED_DEVICE_FILES_QUARANTINE = "dismissed_device_files_quarantine"

        /**
         * 导入任务 JSON
         */
        const val IMPORT_TASK = "import_task"

        /**
         * 导入任务隔离区 JSON
         */
        const val IMPORT_TASK_QUARANTINE = "import_task_quarantine"

        /**
         * 录音指定的转写语言
         */
        const val RECORDING_TRANSCRIBE_LANGUAGES = "recording_transcribe_languages"

        /**
         * 上次选用的国家/地区拨号区号
         */
        const val LAST_COUNTRY_DIAL_CODE = "last_country_dial_code"

        /**
         * 是否启用断点续传（用于设备侧支持 CRC32 + offset）
         */
        const val RESUME_TRANSFER_ENABLED = "resume_transfer_enabled"

        /**
         * 是否启用首尾重叠续传修复
         */
        const val OVERLAP_RESUME_ENABLED = "overlap_resume_enabled"

        /**
         * 是否启用 BLE 候选文件续传
         */
        const val BLE_CANDIDATE_RESUME_ENABLED = "ble_candidate_resume_enabled"

        /**
         * 可信头字节的字符串形式
         */
        const val TRUSTED_PREFIX_BYTES = "trusted_prefix_bytes"

        /**
         * 是否启用空录音拦截
         */
        const val EMPTY_RECORDING_INTERCEPT_ENABLED = "empty_recording_intercept_enabled"

        /**
         * 是否需要显示厂商电池优化指引
         */
        const val OEM_BATTERY_GUIDE_NEEDED = "oem_battery_guide_needed"

        /**
         * 用户是否改过录音说话人名称
         */
        const val FIG_RECORDING_SPEAKER_RENAMED_EVER = "fig_recording_speaker_renamed_ever"

        /**
         * 已忽略的重新转写失败记录
         */
        const val RETRANSCRIBE_DISMISSED_FAILURES = "retranscribe_dismissed_failures"

        /**
         * 录音流程 ID 列表
         */
        const val RECORDING_FLOW_IDS = "recording_flow_ids"

        /**
         * 待上报的遥测队列
         */
        const val TELEMETRY_PENDING_QUEUE = "telemetry_pending_queue"
        /**
         * A separate key from TELEMETRY_PENDING_QUEUE, so values under the two keys are stored and
         * read independently; nothing in this object reads either one.
         */
        const val TELEMETRY_PENDING_QUEUE_V2 = "telemetry_pending_queue_v2"
    }

    /**
     * 获取SharedPreferences实例
     */
    private var sharedPreferences: SharedPreferences? = null

    /**
     * 初始化SharedPreferencesUtil
     * 需要在应用启动时调用，传入Application上下文
     *
     * @param context 应用程序级别的上下文（Application Context）
     */
    fun init(context: Context) {
        // Only the first call takes effect; later calls keep the instance already held and ignore
        // the context passed in.
        if (sharedPreferences == null) {
            // MODE_PRIVATE keeps the file readable only by this app, and every accessor below goes
            // through this single instance.
            sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * 获取已初始化的 SharedPreferences 实例
     *
     * @throws IllegalStateException 如果尚未调用 [init] 初始化
     */
    private val preferences: SharedPreferences
        get() = sharedPreferences
            ?: throw IllegalStateException("SharedPreferencesUtil not initialized. Call init() first.")

    /**
     * 保存字符串类型数据
     * @param key 键
     * @param value 值
     */
    fun putString(key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // callers cannot learn whether the write failed.
        preferences.edit().putString(key, value).apply()
    }

    /**
     * 获取字符串类型数据
     * @param key 键
     * @param defaultValue 默认值
     * @return 保存的值或默认值
     */
    fun getString(key: String, defaultValue: String = ""): String {
        // getString has a nullable platform return type, so the elvis falls back to defaultValue
        // and keeps this method's return non-null.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * 保存布尔类型数据
     * @param key 键
     * @param value 值
     */
    fun putBoolean(key: String, value: Boolean) {
        // Asynchronous like putString; use putBooleanSync when the caller must know the value is
        // on disk before going on.
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * 同步保存布尔类型数据
     *
     * 与 [putBoolean] 的 `apply()` 异步写入不同,本方法用 `commit()` 阻塞直到写入完成后再返回。
     *
     * @param key 键
     * @param value 值
     * @return 是否成功写入磁盘
     */
    fun putBooleanSync(key: String, value: Boolean): Boolean {
        // commit() blocks the calling thread until the disk write finishes and returns false if it
        // fails.
        return preferences.edit().putBoolean(key, value).commit()
    }

    /** 同步保存字符串。 */
    fun putStringSync(key: String, value: String): Boolean {
        // Blocking counterpart of putString, used by setImportTaskPayloadSync and
        // setImportTaskQuarantineSync.
        return preferences.edit().putString(key, value).commit()
    }

    /** 同步删除单个键。 */
    fun removeKeySync(key: String): Boolean {
        // Blocking counterpart of removeKey; returns the commit() result.
        return preferences.edit().remove(key).commit()
    }

    /** 只复制指定 key 的原始值。 */
    internal fun snapshotValues(keys: Set<String>): Map<String, Any?> {
        // Reads every stored entry once, so all requested keys come from the same read.
        val current = preferences.all
        // Every requested key appears in the result, with null when it is not stored; for example
        // keys {a, b} with only a stored gives {a=its value, b=null}. Values keep their stored
        // type, such as String, Boolean or Long.
        return keys.associateWith { key -> current[key] }
    }

    /** 原子批量写入/删除。 */
    internal fun putValuesSync(
        strings: Map<String, String>,
        booleans: Map<String, Boolean>,
        removals: Set<String> = emptySet(),
    ): Boolean {
        // All removals and puts go into one editor, so they land together in a single commit
        // rather than one write per key.
        val editor = preferences.edit()
        // Removals are recorded before the puts.
        removals.forEach { editor.remove(it) }
        strings.forEach { (key, value) -> editor.putString(key, value) }
        booleans.forEach { (key, value) -> editor.putBoolean(key, value) }
        // Returns false when the combined write fails to reach disk.
        return editor.commit()
    }

    /** 检查是否存在以指定前缀开头的键。 */
    internal fun hasKeysWithPrefix(prefix: String): Boolean =
        preferences.all.keys.any { it.startsWith(prefix) }

    /** 同步删除以指定前缀开头的所有键。 */
    internal fun removeKeysWithPrefixSync(prefix: String): Boolean {
        // A blank prefix is rejected with IllegalArgumentException; an empty prefix would match
        // every key and wipe the whole file.
        require(prefix.isNotBlank())
        // A local copy means the initialization check runs once, and the read and the edit use the
        // same instance.
        val preferences = preferences
        // Matching keys are collected into a list before editing. For example, prefix
        // "import_task" matches both IMPORT_TASK and IMPORT_TASK_QUARANTINE.
        val keys = preferences.all.keys.filter { it.startsWith(prefix) }
        val editor = preferences.edit()
        keys.forEach { editor.remove(it) }
        return editor.commit()
    }

    /**
     * 获取布尔类型数据
     * @param key 键
     * @param defaultValue 默认值
     * @return 保存的值或默认值
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // The default is returned only when the key is absent; a key stored under another type
        // makes SharedPreferences throw ClassCastException.
        return preferences.getBoolean(key, defaultValue)
    }

    /**
     * 保存整型数据
     * @param key 键
     * @param value 值
     */
    fun putInt(key: String, value: Int) {
        // Stored as an int, so it must be read back with getInt, not getLong.
        preferences.edit().putInt(key, value).apply()
    }

    /**
     * 获取整型数据
     * @param key 键
     * @param defaultValue 默认值
     * @return 保存的值或默认值
     */
    fun getInt(key: String, defaultValue: Int = 0): Int {
        // Defaults to 0 when the key is absent.
        return preferences.getInt(key, defaultValue)
    }

    /**
     * 保存长整型数据
     * @param key 键
     * @param value 值
     */
    fun putLong(key: String, value: Long) {
        // Stored as a long; a value written by putInt cannot be read here, because
        // SharedPreferences keeps the two types apart.
        preferences.edit().putLong(key, value).apply()
    }

    /**
     * 获取长整型数据
     * @param key 键
     * @param defaultValue 默认值
     * @return 保存的值或默认值
     */
    fun getLong(key: String, defaultValue: Long = 0L): Long {
        // Timestamps such as LAST_WIFI_SHUTDOWN_TIME are read through here with a default of 0L.
        return preferences.getLong(key, defaultValue)
    }

    /**
     * 保存浮点型数据
     * @param key 键
     * @param value 值
     */
    fun putFloat(key: String, value: Float) {
        // Asynchronous like the other plain puts.
        preferences.edit().putFloat(key, value).apply()
    }

    /**
     * 获取浮点型数据
     * @param key 键
     * @param defaultValue 默认值
     * @return 保存的值或默认值
     */
    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        // Defaults to 0f when the key is absent.
        return preferences.getFloat(key, defaultValue)
    }

    /**
     * 删除指定键的数据
     * @param key 键
     */
    fun removeKey(key: String) {
        // Asynchronous; use removeKeySync when the removal must be on disk before going on.
        preferences.edit().remove(key).apply()
    }

    /**
     * 清空所有数据
     */
    fun clear() {
        // Removes every key in this file, including consent flags, device versions and import task
        // JSON, and writes asynchronously.
        preferences.edit().clear().apply()
    }

    /**
     * 检查指定键是否存在
     * @param key 键
     * @return 是否存在
     */
    fun contains(key: String): Boolean {
        // True as soon as the key is stored, even when its value equals the getter's default.
        return preferences.contains(key)
    }

    /**
     * 获取所有键值对
     * @return 所有键值对的Map
     */
    fun getAll(): Map<String, *> {
        // Values keep their stored types, so callers must check each type before casting.
        return preferences.all
    }

    /**
     * 设备是否已连接WIFI
     */
    var isDeviceWifiConnected: Boolean
        get() = getBoolean(Keys.DEVICE_WIFI_CONNECTED, false)
        set(value) = putBoolean(Keys.DEVICE_WIFI_CONNECTED, value)

    /**
     * 设备连接的WIFI名称
     */
    var deviceWifiSsid: String
        get() = getString(Keys.DEVICE_WIFI_SSID, "")
        set(value) = putString(Keys.DEVICE_WIFI_SSID, value)

    /**
     * 连接 WIFI 的密码, 与 [deviceWifiSsid] 一起更新
     */
    var deviceWifiPassword: String
        get() = getString(Keys.DEVICE_WIFI_PASSWORD, "")
        set(value) = putString(Keys.DEVICE_WIFI_PASSWORD, value)

    /**
     * 设备WIFI版本号
     */
    var deviceWifiVersion: String
        get() = getString(Keys.DEVICE_WIFI_VERSION, "")
        set(value) = putString(Keys.DEVICE_WIFI_VERSION, value)

    /**
     * 设备固件版本号
     */
    var deviceFirmwareVersion: String
        get() = getString(Keys.DEVICE_FIRMWARE_VERSION, "")
        set(value) = putString(Keys.DEVICE_FIRMWARE_VERSION, value)

    /**
     * 把当前本机 BLE 设备登记为 device-version 缓存归属 owner。
     *
     * @return 检测到设备变化并清除旧版本时返回 true。
     */
    fun ensureDeviceVersionOwner(deviceAddress: String): Boolean {
        // An address that normalize turns into null leaves storage untouched and returns false.
        val owner = DeviceVersionCacheOwner.normalize(deviceAddress) ?: return false
        // A missing owner reads as an empty string.
        val stored = getString(Keys.DEVICE_VERSION_OWNER, "")
        // When shouldReset reports no change for the stored owner, the cached versions are kept
        // and the method returns false.
        if (!DeviceVersionCacheOwner.shouldReset(stored, owner)) return false
        // One editor removes both version keys and records the new owner, so all three changes
        // apply together.
        preferences.edit()
            .remove(Keys.DEVICE_WIFI_VERSION)
            .remove(Keys.DEVICE_FIRMWARE_VERSION)
            .putString(Keys.DEVICE_VERSION_OWNER, owner)
            .apply()
        // True tells the caller that the WiFi and firmware versions were just cleared and must be
        // read again from the device.
        return true
    }

    /**
     * Read-only check: true only when normalize yields a value and shouldReset reports no change
     * against the stored owner; a null address returns false.
     */
    fun deviceVersionsBelongTo(deviceAddress: String?): Boolean {
        val owner = DeviceVersionCacheOwner.normalize(deviceAddress) ?: return false
        return !DeviceVersionCacheOwner.shouldReset(getString(Keys.DEVICE_VERSION_OWNER, ""), owner)
    }

    /**
     * Also removes the owner, so the next ensureDeviceVersionOwner call compares against an empty
     * stored owner.
     */
    fun clearDeviceVersions() {
        // Written with apply(), so the removal reaches disk in the background.
        preferences.edit()
            .remove(Keys.DEVICE_VERSION_OWNER)
            .remove(Keys.DEVICE_WIFI_VERSION)
            .remove(Keys.DEVICE_FIRMWARE_VERSION)
            .apply()
    }

    /**
     * WIFI首次配网是否成功
     */
    var isWifiFirstTimeConfigured: Boolean
        get() = getBoolean(Keys.WIFI_FIRST_TIME_CONFIGURED, false)
        set(value) = putBoolean(Keys.WIFI_FIRST_TIME_CONFIGURED, value)

    /**
     * 最后关闭WIFI的时间(毫秒)
     */
    var lastWifiShutdownTime: Long
        get() = getLong(Keys.LAST_WIFI_SHUTDOWN_TIME, 0L)
        set(value) = putLong(Keys.LAST_WIFI_SHUTDOWN_TIME, value)

    /**
     * 用户是否允许自动上传软件使用统计信息。
     */
    var isUsageStatsEnabled: Boolean
        get() = getBoolean(Keys.USAGE_STATS_ENABLED, true)
        set(value) = putBoolean(Keys.USAGE_STATS_ENABLED, value)

    /**
     * 是否在设备文件传输成功后自动删除设备上的源文件
     */
    var isDeleteDeviceFileAfterSync: Boolean
        get() = getBoolean(Keys.DELETE_DEVICE_FILE_AFTER_SYNC, false)
        set(value) = putBoolean(Keys.DELETE_DEVICE_FILE_AFTER_SYNC, value)

    /**
     * 已同步的设备文件列表(JSON)
     */
    var syncedDeviceFiles: String
        get() = getString(Keys.SYNCED_DEVICE_FILES, "")
        set(value) = putString(Keys.SYNCED_DEVICE_FILES, value)

    /**
     * 用户主动关闭同步进度弹窗后保持不转写的设备录音文件列表(JSON)。
     */
    var dismissedDeviceFiles: String
        get() = getString(Keys.DISMISSED_DEVICE_FILES, "")
        set(value) = putString(Keys.DISMISSED_DEVICE_FILES, value)

    /**
     * 上次选用的国家/地区拨号区号;"未选过"为空串。
     */
    var lastCountryDialCode: String
        get() = getString(Keys.LAST_COUNTRY_DIAL_CODE, "")
        set(value) = putString(Keys.LAST_COUNTRY_DIAL_CODE, value)

    /**
     * 是否启用断点续传（用于设备侧支持 CRC32 + offset）
     */
    var isResumeTransferEnabled: Boolean
        get() = getBoolean(Keys.RESUME_TRANSFER_ENABLED, true)
        set(value) = putBoolean(Keys.RESUME_TRANSFER_ENABLED, value)

    /**
     * 是否启用首尾重叠修复。详见 [Keys.OVERLAP_RESUME_ENABLED]。
     */
    var isOverlapResumeEnabled: Boolean
        get() = getBoolean(Keys.OVERLAP_RESUME_ENABLED, true)
        set(value) = putBoolean(Keys.OVERLAP_RESUME_ENABLED, value)

    /**
     * 是否启用 BLE 候选文件续传。详见 [Keys.BLE_CANDIDATE_RESUME_ENABLED]。
     */
    var isBleCandidateResumeEnabled: Boolean
        get() = getBoolean(Keys.BLE_CANDIDATE_RESUME_ENABLED, true)
        set(value) = putBoolean(Keys.BLE_CANDIDATE_RESUME_ENABLED, value)

    /**
     * 可信头字节的 String 持久化容器。详见 [Keys.TRUSTED_PREFIX_BYTES]。
     */
    var trustedPrefixBytes: String
        get() = getString(Keys.TRUSTED_PREFIX_BYTES, "")
        set(value) = putString(Keys.TRUSTED_PREFIX_BYTES, value)

    /** 导入任务 JSON。 */
    val importTaskPayload: String
        get() = getString(Keys.IMPORT_TASK, "")

    /**
     * Uses commit() so the caller learns whether the import task JSON reached disk; returns false
     * on failure.
     */
    fun setImportTaskPayloadSync(json: String): Boolean =
        putStringSync(Keys.IMPORT_TASK, json)

    /** 导入任务隔离区 JSON。 */
    val importTaskQuarantine: String
        get() = getString(Keys.IMPORT_TASK_QUARANTINE, "")

    /**
     * Same blocking write as setImportTaskPayloadSync, but for the quarantine key.
     */
    fun setImportTaskQuarantineSync(json: String): Boolean =
        putStringSync(Keys.IMPORT_TASK_QUARANTINE, json)
}
