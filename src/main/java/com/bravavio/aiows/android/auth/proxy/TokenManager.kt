/*
 * Keeps the signed-in user session as JSON in a credential store that is opened lazily through
 * openPreferences, under keys suffixed per backend address. Pending migrations run before the
 * first read, clear or last-user lookup: they copy two legacy prefs files and an unscoped session
 * row into that store, and delete old data only after the commits are verified. Saves and clears
 * run inside EmasDiagnostics.withIdentityTransition and hold the companion-level sessionLock for
 * storage work. They then update the diagnostics user ID and post login or logout events outside
 * the lock. Compare-and-set and compare-and-clear variants change the session only if it still
 * equals what the caller last read.
 */
package com.bravavio.aiows.android.auth.proxy

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.CredentialStorageUnavailableException
import com.bravavio.aiows.android.auth.CredentialStoreFactory
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics

// token 存加密凭据存储，旧 prefs 一次性迁入。
//
// 线程安全：所有访问 prefs 的方法（读写）走同一把 sessionLock。
class TokenManager(
    private val context: Context,
    private val openPreferences: () -> SharedPreferences
) {
    /**
     * Cached store handle: null until requirePrefs opens it, and reset to null by readSession
     * after an Unavailable read so the next call reopens the store.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Stays true until both migrations finish; a throw leaves it true, so the next readSession,
     * clear or getLastUserId retries them.
     */
    private var migrationPending = true

    private val gson = Gson()
    // 按后端地址区分 session 行
    private val envKeySuffix =
        Integer.toHexString("https://api.backend.example".hashCode())
    /**
     * Scoped session row; the bare KEY_USER_SESSION is the legacy unscoped row that migrations
     * fold into it.
     */
    private val sessionKey = "${KEY_USER_SESSION}_$envKeySuffix"
    // 该 session 行的创建时间（毫秒），随 session 写入更新。
    private val sessionTimeKey = "session_created_time_$envKeySuffix"
    /**
     * Set by every writeSessionLocked; restoredSessionForPrivacyMigration treats its absence as a
     * session not written through that path.
     */
    private val privacySessionOriginKey = "main_privacy_session_origin_$envKeySuffix"

    @Suppress("unused")
    constructor(context: Context) : this(
        context.applicationContext,
        { CredentialStoreFactory.open(context.applicationContext, SECURE_PREFS_NAME) }
    )

    init {
        // Migration/storage anomalies must not crash Application construction.
        // Lazy callers will recover on demand.
        synchronized(sessionLock) {
            try {
                // Java monitors are reentrant, so requirePrefs taking sessionLock again is fine; a
                // failure leaves migrationPending true for a later retry.
                ensureMigrationsReady()
            } catch (e: Exception) {
                Log.w(TAG, "Credential migration deferred; original storage retained")
            }
        }
    }

    /**
     * Single exception type for every storage failure path, carrying the localized recovery
     * message.
     */
    private fun storageUnavailable() = CredentialStorageUnavailableException(
        context.getString(R.string.startup_session_recovery_failed)
    )

    private fun ensureMigrationsReady() {
        if (!migrationPending) return
        migrateLegacyPrefsIfNeeded()
        migrateUnscopedSessionIfNeeded()
        migrationPending = false
    }

    // Reads and writes share this lock, so initialize the durable store under it.
    // A failed migration deliberately leaves all legacy sources intact.
    private fun requirePrefs(): SharedPreferences = synchronized(sessionLock) {
        // An open failure is rethrown as storageUnavailable and prefs stays null, so each later
        // call tries to open the store again.
        prefs ?: try {
            openPreferences().also { prefs = it }
        } catch (e: Exception) {
            throw storageUnavailable()
        }
    }

    // 旧 prefs（auth_session）→ secure，再 auth_session_plain → secure。
    // 每步 commit() 并核对后再清旧 prefs。
    private fun migrateLegacyPrefsIfNeeded() {
        // auth_session is fully merged and cleared before auth_session_plain is read, so a failure
        // on the second file leaves the first already cleared.
        for (legacyName in listOf(LEGACY_PREFS_NAME, LEGACY_PLAIN_PREFS_NAME)) {
            val legacy = context.getSharedPreferences(legacyName, Context.MODE_PRIVATE)
            val legacyAll = legacy.all
            if (legacyAll.isEmpty()) continue

            val secure = requirePrefs()
            val secureAll = secure.all

            // Conflicting session rows require decoding credentials. If the legacy
            // session can't be decoded while the current session's account gate is
            // open, leave this legacy file untouched.
            var preservedForCurrentSession = false
            // Only session rows that both files hold with different values are checked. Example:
            // legacy A and secure B share a key. If A is undecodable and B's user gate is open,
            // the file is kept; otherwise A must decode and share B's userId, or B's gate must be
            // open, else everything throws.
            legacyAll.forEach { (legacyKey, legacyValue) ->
                if (legacyKey != KEY_USER_SESSION && !legacyKey.startsWith("${KEY_USER_SESSION}_")) {
                    return@forEach
                }
                val destinationValue = secureAll[legacyKey]
                if (!secureAll.containsKey(legacyKey) || destinationValue == legacyValue) return@forEach
                if (unreadableSourceWithCurrentOwner(legacyValue, destinationValue)) {
                    preservedForCurrentSession = true
                    return@forEach
                }
                requireSupersedingSession(legacyValue, destinationValue)
            }
            // Keeps this file unmerged and uncleared for a later attempt.
            if (preservedForCurrentSession) continue

            // Existing secure values win; last_user_id is taken from the legacy
            // session only when secure storage has no session yet.
            val collisionPreservingAll = legacyAll.toMutableMap()
            val legacySession = legacyAll[sessionKey] ?: legacyAll[KEY_USER_SESSION]
            val secureSession = secureAll[sessionKey] ?: secureAll[KEY_USER_SESSION]
            val canUseLegacyUserId =
                (readStoredSession(gson) { legacySession as? String } as? StoredSessionRead.Present)
                    ?.session
                    ?.userId
            // Example: legacy session for u1, no secure session, and secure last_user_id u2 means
            // last_user_id becomes u1; if any secure session exists, u2 stays.
            val preserveLegacyUserId = secureSession == null && canUseLegacyUserId != null
            if (preserveLegacyUserId) {
                collisionPreservingAll[KEY_LAST_USER_ID] = canUseLegacyUserId
            }
            // The expected post-commit value of each merged key: the existing secure value, except
            // a preserved last_user_id.
            val preservedRestoreValues = collisionPreservingAll.mapValues { (key, value) ->
                if (secureAll.containsKey(key) && !(preserveLegacyUserId && key == KEY_LAST_USER_ID)) {
                    secureAll[key]
                } else {
                    value
                }
            }
            // Only keys absent from secure storage are written, plus the overriding last_user_id,
            // so existing secure values are not overwritten here.
            val newSecureValues = collisionPreservingAll.filterKeys { key ->
                !secureAll.containsKey(key) || (preserveLegacyUserId && key == KEY_LAST_USER_ID)
            }

            val editor = secure.edit()
            newSecureValues.forEach { (key, value) ->
                when (value) {
                    is String -> editor.putString(key, value)
                    is Long -> editor.putLong(key, value)
                    is Int -> editor.putInt(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Set<*> -> {
                        // A set with non-String members throws before commit, leaving the legacy
                        // file intact.
                        check(value.all { it is String })
                        editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                    }
                    // 未知类型：不要假装 commit 成功，让调用方走失败分支，
                    // 避免下面 .clear().commit() 把 legacy 全删导致静默数据丢失。
                    else -> throw storageUnavailable()
                }
            }

            // commit is synchronous, so its result is known before verification and before the
            // legacy file is cleared.
            if (!editor.commit()) {
                // 迁移过程中部分写入后 commit 失败，视为迁移失败，整个方法抛出，
                // 保护 legacy prefs 不被删除。
                throw storageUnavailable()
            }

            // 防御式核对：commit 后确认 preservedRestoreValues 全部落地。
            if (preservedRestoreValues.isNotEmpty()) {
                val after = secure.all
                // Rereads the store; any key differing from its expected value aborts before the
                // legacy file is cleared.
                val allMatch = preservedRestoreValues.all { (key, value) -> after[key] == value }
                if (!allMatch) throw storageUnavailable()
            }

            // Clear the legacy file only after both secure commit and verification succeed.
            if (!legacy.edit().clear().commit()) throw storageUnavailable()
        }
    }

    /**
     * True only when the source does not decode as Present, the destination does, and the account
     * gate is open for the destination user; callers then keep the source data.
     */
    private fun unreadableSourceWithCurrentOwner(source: Any?, destination: Any?): Boolean {
        val sourceRead = readStoredSession(gson) { source as? String }
        if (sourceRead is StoredSessionRead.Present) return false
        val destinationSession =
            (readStoredSession(gson) { destination as? String } as? StoredSessionRead.Present)
                ?.session
                ?: return false
        return AccountEpochGates.get(context).isOpenFor(
            AccountEpochGates.fingerprintFor(destinationSession.userId)
        )
    }

    /**
     * Returns normally only if both decode and either share a userId or the destination user's
     * gate is open; an undecodable destination always throws.
     */
    private fun requireSupersedingSession(source: Any?, destination: Any?) {
        val sourceSession =
            (readStoredSession(gson) { source as? String } as? StoredSessionRead.Present)
                ?.session
        val destinationSession =
            (readStoredSession(gson) { destination as? String } as? StoredSessionRead.Present)
                ?.session
                ?: throw storageUnavailable()
        if (
            sourceSession == null ||
            (
                sourceSession.userId != destinationSession.userId &&
                    !AccountEpochGates.get(context).isOpenFor(
                        AccountEpochGates.fingerprintFor(destinationSession.userId)
                    )
                )
        ) {
            throw storageUnavailable()
        }
    }

    private fun migrateUnscopedSessionIfNeeded() {
        val prefs = requirePrefs()
        // If the key is present but gives no string value, the migration fails instead of dropping
        // it.
        val legacyJson = prefs.getString(KEY_USER_SESSION, null)
        if (!prefs.contains(KEY_USER_SESSION)) return
        legacyJson ?: throw storageUnavailable()
        val legacyCreatedAt = prefs.getLong(KEY_SESSION_CREATED_TIME, 0L)
        // An existing scoped row is only checked, never overwritten; the early return keeps the
        // unscoped keys for a later run.
        if (prefs.contains(sessionKey)) {
            val destination = prefs.getString(sessionKey, null)
            if (unreadableSourceWithCurrentOwner(legacyJson, destination)) return
            requireSupersedingSession(legacyJson, destination)
        } else {
            val editor = prefs.edit()
                .putString(sessionKey, legacyJson)
            if (legacyCreatedAt != 0L) editor.putLong(sessionTimeKey, legacyCreatedAt)
            // The row is read back and must equal the legacy JSON before the unscoped keys are
            // removed.
            val savedCurrent = editor.commit() &&
                prefs.getString(sessionKey, null) == legacyJson
            if (!savedCurrent) throw storageUnavailable()
        }
        if (!prefs.edit().remove(KEY_USER_SESSION).remove(KEY_SESSION_CREATED_TIME).commit()) {
            throw storageUnavailable()
        }
    }

    fun saveSession(session: UserSession) {
        // The write holds the lock, the diagnostics user update follows inside the transition, and
        // the login event is posted last, outside it.
        EmasDiagnostics.withIdentityTransition {
            synchronized(sessionLock) { writeSessionLocked(session) }
            notifyMonitorUser(session)
        }
        EventBusUtils.post(AppEvent.LoginSuccess(session.userId))
    }

    // compare-and-set：仅当存储里"当前"的 session 仍等于 [expected]（且 uid
    // 未变）时才写入 [updated]。
    //
    // compare 直接对比 UserSession 各字段相等（idToken/refreshToken/expiresAt/
    // userId/email），不比对 gson 序列化字符串。
    // 返回是否写入。比较与写入持 [sessionLock]，monitor 通知放在锁外。
    internal fun saveSessionIfMatches(expected: UserSession, updated: UserSession): Boolean =
        EmasDiagnostics.withIdentityTransition {
            val written = synchronized(sessionLock) {
                // Refuses a userId change even when storage matches. Example: a refresh built from
                // session S writes only if S is still stored, so a concurrent clear or new login
                // returns false.
                if (updated.userId == expected.userId && matchesSessionLocked(expected)) {
                    writeSessionLocked(updated)
                    true
                } else {
                    false
                }
            }
            if (written) notifyMonitorUser(updated)
            written
        }

    // compare-and-clear：仅当存储「当前」session 仍等于 [expected] 时才清，否则跳过。
    // 返回是否清。比较与清除持 [sessionLock]。
    internal fun clearSessionIfMatches(expected: UserSession): Boolean =
        EmasDiagnostics.withIdentityTransition {
            val cleared = synchronized(sessionLock) {
                // A mismatch, including no stored session, clears nothing and posts no logout
                // event.
                if (!matchesSessionLocked(expected)) return@synchronized false
                clearSessionLocked()
                true
            }
            if (cleared) {
                EmasDiagnostics.clearUserIdIfSignedOut()
            }
            cleared
        }.also { cleared -> if (cleared) EventBusUtils.post(AppEvent.LogoutEvent) }

    // 调用方已持 sessionLock；读取或解析失败视为不匹配。
    private fun matchesSessionLocked(expected: UserSession): Boolean =
        runCatching {
            // Runs no pending migrations; an absent row gives null, which does not equal the
            // non-null expected.
            val currentJson = requirePrefs().getString(sessionKey, null)
            val current = currentJson?.let { gson.fromJson(it, UserSession::class.java) }
            current == expected
        }.getOrDefault(false)

    // 调用方已持 sessionLock。
    private fun writeSessionLocked(session: UserSession) {
        // Calls readSession reentrantly, which runs pending migrations and throws if the store is
        // unreadable, before anything is written.
        requireSessionStorageReadable()
        sessionChangedInProcess = true
        // apply writes asynchronously, so a disk failure here is not reported to the caller.
        requirePrefs().edit()
            .putString(sessionKey, gson.toJson(session))
            .putBoolean(privacySessionOriginKey, true)
            .putLong(sessionTimeKey, System.currentTimeMillis())
            .putString(KEY_LAST_USER_ID, session.userId)
            .apply()
    }

    // 在 sessionLock 外调用。
    private fun notifyMonitorUser(session: UserSession) {
        if (session.userId.isNotEmpty()) EmasDiagnostics.setUserId(session.userId)
    }

    internal fun restoredSessionForPrivacyMigration(): UserSession? =
        synchronized(sessionLock) {
            runCatching {
                // Returns the stored session only when this process has neither saved nor cleared
                // one and no origin flag exists; any failure yields null.
                if (!sessionChangedInProcess && !requirePrefs().contains(privacySessionOriginKey)) {
                    getCurrentSession()
                } else {
                    null
                }
            }.getOrNull()
        }

    fun readSession(): StoredSessionRead = synchronized(sessionLock) {
        // The lambda runs pending migrations, then reads the scoped row for readStoredSession to
        // decode.
        val result = readStoredSession(gson) {
            ensureMigrationsReady()
            requirePrefs().getString(sessionKey, null)
        }
        if (result == StoredSessionRead.Unavailable) {
            prefs = null
            Log.w(TAG, "Credential read unavailable; original encrypted data retained")
        }
        result
    }

    fun getCurrentSession(): UserSession? = (readSession() as? StoredSessionRead.Present)?.session

    // Property form of getCurrentSession(); callers read it both ways.
    val currentSession: UserSession? @JvmName("currentSessionValue") get() = getCurrentSession()

    internal fun requireSessionStorageReadable() {
        // Only an Unavailable result throws.
        if (readSession() == StoredSessionRead.Unavailable) throw storageUnavailable()
    }

    // monitor 清理放在 sessionLock 外。
    fun clearSession() {
        EmasDiagnostics.withIdentityTransition {
            synchronized(sessionLock) { clearSessionLocked() }
            EmasDiagnostics.clearUserIdIfSignedOut()
        }
        EventBusUtils.post(AppEvent.LogoutEvent)
    }

    private fun clearSessionLocked() {
        ensureMigrationsReady()
        sessionChangedInProcess = true
        // Removes only the scoped row and its timestamp; last_user_id and the origin flag stay.
        requirePrefs().edit().remove(sessionKey).remove(sessionTimeKey).apply()
    }

    fun getLastUserId(): String? {
        return try {
            // Any failure, including a migration failure, is rethrown as storageUnavailable.
            synchronized(sessionLock) {
                ensureMigrationsReady()
                requirePrefs().getString(KEY_LAST_USER_ID, null)
            }
        } catch (e: Exception) {
            throw storageUnavailable()
        }
    }

    fun isSessionValid(): Boolean {
        val session = getCurrentSession()
        // A missing or unreadable session is invalid; a session expires once the current time
        // reaches expiresAt.
        return session != null && !session.isExpired()
    }

    companion object {
        private const val TAG = "TokenManager"
        private const val SECURE_PREFS_NAME = "auth_session_secure"
        private const val LEGACY_PREFS_NAME = "auth_session"
        /**
         * 旧 plaintext prefs 文件名；迁入 secure 存储后清空。
         */
        private const val LEGACY_PLAIN_PREFS_NAME = "auth_session_plain"
        private const val KEY_USER_SESSION = "user_session"
        private const val KEY_LAST_USER_ID = "last_user_id"

        /**
         * 未按环境区分的旧 session 创建时间 key，迁入 sessionTimeKey 后删除。
         */
        private const val KEY_SESSION_CREATED_TIME = "session_created_time"

        /**
         * Process-wide and shared by all instances; writes and clears set it, and nothing resets
         * it.
         */
        private var sessionChangedInProcess = false
        /**
         * Companion lock, so every TokenManager in the process serializes on the same monitor.
         */
        private val sessionLock = Any()
    }
}
