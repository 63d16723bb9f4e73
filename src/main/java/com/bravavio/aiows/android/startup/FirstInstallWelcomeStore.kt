/*
 * Decides and stores whether the first-install Welcome is still pending. current returns a stored
 * SEEN or PENDING as it is; otherwise it derives a state from the package install timestamps,
 * writes it back synchronously, and returns it whatever the write result. markSeen writes SEEN
 * only when it is not already stored. The companion builds one process-wide instance on the
 * application context, backed by SharedPreferencesUtil and PackageManager.
 */
package com.bravavio.aiows.android.startup

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * 首次安装 Welcome 状态存取。
 *
 * 状态机：`PENDING` → `SEEN`。未安装过更新的全新安装为 `PENDING`（可展示首版 Welcome），
 * 安装包已更新过的升级场景为 `SEEN`（跳过 Welcome）；
 * 存储层无状态且包信息本次进程无法读取时按 `SEEN` 处理。
 *
 * 持久化 key 由 SharedPreferencesUtil 托管。
 * - 读取返回 null（键缺失）或未知值时，按包安装/更新时间迁移并写回结果；写回是否成功不影响本次返回值。
 * - [markSeen] 已为 SEEN 时不重复写入。
 */
class FirstInstallWelcomeStore(
    private val storage: Storage,
    private val installTimes: () -> InstallTimes?,
) {

    /**
     * Raw string storage; writeSync reports whether the write succeeded.
     */
    interface Storage {
        fun read(): String?
        fun writeSync(value: String): Boolean
    }

    /** 包安装/更新时间戳（epoch millis）；包信息本次进程不可读时 [installTimes] 返回 null（按已见处理）。 */
    data class InstallTimes(val firstInstallTime: Long, val lastUpdateTime: Long)

    fun current(): WelcomeState {
        when (storage.read()) {
            WelcomeState.SEEN.name -> return WelcomeState.SEEN
            WelcomeState.PENDING.name -> return WelcomeState.PENDING
        }
        /**
         * runCatching also turns any exception thrown by installTimes into null, so a failure is
         * treated as SEEN.
         */
        val times = runCatching { installTimes() }.getOrNull()
        val resolved = when {
            times == null -> WelcomeState.SEEN
            // Example: first install 1000 and last update 5000 means the package was updated, so
            // SEEN; equal times give PENDING.
            times.lastUpdateTime > times.firstInstallTime -> WelcomeState.SEEN
            else -> WelcomeState.PENDING
        }
        logDebug("welcome state migrated to $resolved (installTimesReadable=${times != null})")
        /**
         * The write result is ignored; if it fails, the next call derives the state again.
         */
        storage.writeSync(resolved.name)
        return resolved
    }

    fun markSeen(): Boolean {
        // When SEEN is already stored, the write is skipped and success is reported.
        if (storage.read() == WelcomeState.SEEN.name) return true
        return storage.writeSync(WelcomeState.SEEN.name)
    }

    private fun logDebug(message: String) {
        runCatching { Log.d(TAG, message) }
    }

    companion object {
        private const val TAG = "FirstInstallWelcome"
        private const val KEY_STATE = "first_install_welcome_state"

        @Volatile
        private var instance: FirstInstallWelcomeStore? = null

        fun get(context: Context): FirstInstallWelcomeStore {
            // Double-checked locking on the volatile field yields one instance per process, and
            // the instance holds only the application context.
            return instance ?: synchronized(this) {
                instance ?: create(context.applicationContext).also { instance = it }
            }
        }

        private fun create(appContext: Context): FirstInstallWelcomeStore {
            return FirstInstallWelcomeStore(
                storage = object : Storage {
                    // An empty stored string is reported as null, so it is migrated like a missing
                    // key.
                    override fun read(): String? =
                        SharedPreferencesUtil.getString(KEY_STATE, "").takeIf { it.isNotEmpty() }

                    override fun writeSync(value: String): Boolean =
                        SharedPreferencesUtil.putStringSync(KEY_STATE, value)
                },
                installTimes = {
                    try {
                        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                        InstallTimes(info.firstInstallTime, info.lastUpdateTime)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "package info unavailable: ${e.javaClass.simpleName}")
                        null
                    }
                },
            )
        }
    }
}
