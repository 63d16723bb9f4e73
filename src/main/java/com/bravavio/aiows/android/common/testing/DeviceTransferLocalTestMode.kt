/*
 * Routes device-transfer storage and card metadata either to an isolated local-test location or to
 * the normal app locations, based on `enabled`. Each Context-taking method resolves the flag and
 * hands off to an internal overload that takes `filesDir` or a `localOnly` boolean, so the routing
 * can be driven without the app singleton. Metadata access accepts only four known keys. Local
 * metadata goes to its own private preferences file, and normal metadata goes to caller-supplied
 * lambdas or `SharedPreferencesUtil`. In local-only mode, cloud audio is refused by throwing.
 */
package com.bravavio.aiows.android.common.testing

import android.content.Context
import android.content.SharedPreferences

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

import java.io.File
import java.util.concurrent.CancellationException

object DeviceTransferLocalTestMode {

    /**
     * Allow-list checked by every metadata read, write and commit; any other key fails `require`
     * with IllegalArgumentException.
     */
    private val cardMetadataKeys = setOf(
        "trusted_prefix_bytes",
        "synced_device_files",
        "dismissed_device_files",
        "dismissed_device_files_quarantine"
    )

    /**
     * A separate private preferences file keeps local-test metadata apart from normal preferences;
     * it is looked up through the app singleton on each call.
     */
    private fun cardMetadataPreferences(): SharedPreferences =
        HeraApp.getInstance().getSharedPreferences(
            "device_transfer_local_test_metadata",
            Context.MODE_PRIVATE
        )

    // Local test mode is switched off in this build.
    val enabled: Boolean
        get() = isEnabled(false, false)

    /**
     * Returns null when local test mode is off; otherwise returns
     * `filesDir/device-transfer-local-test`.
     */
    fun storageRoot(context: Context): File? =
        storageRoot(context.filesDir, enabled)
            ?.let { root ->
                // Optional experiment subdirectory, only used when its name is a valid slug.
                if ("".matches(Regex("[a-z0-9-]{1,40}")))
                    File(root, "")
                else root
            }

    /**
     * Returns the directory for device audio: the "audio" folder under the
     * local test root when local test mode is on, otherwise
     * `filesDir/device_import_recordings`.
     */
    fun bondAudioRoot(context: Context): File =
        bondAudioRoot(context.filesDir, storageRoot(context))

    /**
     * In local test mode this is `root/card/transcription`; otherwise `normalDirectory` is called,
     * and only then.
     */
    internal fun cardTranscriptionDir(context: Context, normalDirectory: () -> File): File =
        storageRoot(context)?.let { File(it, "card/transcription") } ?: normalDirectory()

    /**
     * Synchronous write: the local path returns whether `commit` succeeded, and the normal path
     * returns the result of `putStringSync`.
     */
    internal fun commitCardMetadata(key: String, value: String): Boolean {
        require(key in cardMetadataKeys)
        return if (enabled)
            cardMetadataPreferences().edit().putString(key, value).commit()
        else SharedPreferencesUtil.putStringSync(key, value)
    }

    internal fun storageRoot(filesDir: File, localOnly: Boolean): File? =
        if (localOnly) File(filesDir, "device-transfer-local-test") else null

    /**
     * True only when both flags are true.
     */
    internal fun isEnabled(debug: Boolean, requested: Boolean): Boolean =
        debug && requested

    internal fun bondAudioRoot(filesDir: File, experimentRoot: File?): File =
        if (experimentRoot != null) File(experimentRoot, "audio") else File(filesDir, "device_import_recordings")

    internal fun cardTranscriptionDir(
        filesDir: File,
        localOnly: Boolean,
        normalDirectory: () -> File
    ): File = storageRoot(filesDir, localOnly)?.let { File(it, "card/transcription") } ?: normalDirectory()

    /**
     * The default `localRead` returns "" for a missing key; the default `localOnly` is read from
     * `enabled` at call time.
     */
    internal fun readCardMetadata(
        key: String,
        localOnly: Boolean = enabled,
        localRead: (String) -> String = {
            cardMetadataPreferences().getString(it, "") ?: ""
        },
        normalRead: () -> String
    ): String {
        require(key in cardMetadataKeys)
        return if (localOnly) localRead(key) else normalRead()
    }

    /**
     * Unlike `commitCardMetadata`, the default local write uses `apply`, which reports no result;
     * `normalWrite` receives only the value.
     */
    internal fun writeCardMetadata(
        key: String,
        value: String,
        localOnly: Boolean = enabled,
        localWrite: (String, String) -> Unit = { k, v ->
            cardMetadataPreferences().edit().putString(k, v).apply()
        },
        normalWrite: (String) -> Unit
    ) {
        require(key in cardMetadataKeys)
        if (localOnly) localWrite(key, value) else normalWrite(value)
    }

    internal fun clearTrustedPrefixForAccountSwitch(
        localOnly: Boolean = enabled,
        localRemoveAndCommit: () -> Boolean = {
            cardMetadataPreferences().edit().remove("trusted_prefix_bytes").commit()
        },
        localContains: () -> Boolean = {
            cardMetadataPreferences().contains("trusted_prefix_bytes")
        },
        normalClear: () -> Unit,
        normalRemoveSync: () -> Boolean
    ) {
        // Local success needs both a true `commit` and the key being gone afterwards; the normal
        // path runs `normalClear` first, then uses the `normalRemoveSync` result.
        val committed = if (localOnly) localRemoveAndCommit() && !localContains() else {
            normalClear()
            normalRemoveSync()
        }
        // A failed clear surfaces as IllegalStateException rather than a silent false.
        check(committed) { "trusted prefix clear commit failed" }
    }

    internal fun requireCloudAudioAllowed(localOnly: Boolean = enabled) {
        if (localOnly) throw CancellationException(
            "debug_device_transfer_local_only"
        )
    }
}
