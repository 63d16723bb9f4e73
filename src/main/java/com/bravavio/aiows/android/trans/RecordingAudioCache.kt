/*
 * Caches a recording's remote audio for one account owner and returns the file only once the cache
 * reports it complete. A shared OkHttp client drives CompleteRecordingAudioDownload, which checks
 * the owner's account epoch while downloading and publishes its scratch file by renaming it
 * through AccountEpochGates. save checks for a complete cached copy first and downloads only when
 * there is none.
 */
package com.bravavio.aiows.android.trans

import android.content.Context
import android.system.Os
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class RecordingAudioCache(
    context: Context,
    private val owner: AccountEpochToken,
    private val cacheScope: String? = null,
    beforePublish: suspend () -> Boolean = { true },
    private val sourceCurrent: (() -> Boolean)? = null,
) {
    companion object {
        /**
         * One client is shared by every instance and built on first use; callTimeout caps a whole
         * download at 30 minutes.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.MINUTES).build()
        }
    }

    private val context = context.applicationContext
    private val downloader = CompleteRecordingAudioDownload(
        client = client,
        activeEpoch = { RecordingAudioSource.isCurrent(this.context, owner) },
        // Moves the scratch file onto the target only while the owner's account epoch is still current;
        // with a sourceCurrent check, that check and the move run on the main thread.
        publishScratch = { scratch, target ->
            if (sourceCurrent == null) AccountEpochGates.get(this.context)
                .commitIfCurrent(owner) { Os.rename(scratch.absolutePath, target.absolutePath) }
            else withContext(Dispatchers.Main.immediate) {
                // sourceCurrent is read on the main thread; if it is false, publishing returns
                // false and the scratch file is not renamed.
                if (sourceCurrent()) AccountEpochGates.get(this@RecordingAudioCache.context)
                    .commitIfCurrent(owner) { Os.rename(scratch.absolutePath, target.absolutePath) }
                else false
            }
        },
        log = { Log.w("RecordingAudioCache", it) },
        beforePublish = beforePublish,
    )

    internal suspend fun downloadToFile(url: String, target: File, expectedBytes: Long? = null) =
        downloader.downloadToFile(url, target, expectedBytes)

    suspend fun save(ref: AudioRefData): File? {
        // With no remote resource for this ref, nothing is cached and null is returned.
        val resource = RecordingAudioSource.remoteResource(context, ref, owner, cacheScope) ?: return null
        RecordingAudioSource.completeRemoteCache(context, ref, owner, cacheScope)?.let { return it }
        val url = ref.cloudUrl ?: return null
        // A size of null, zero or less is passed as null, so no expected length is given.
        val downloaded = downloadToFile(url, resource.target, ref.size?.takeIf { it > 0 })
        // The cache is checked again, and the file is returned only if this download succeeded.
        return RecordingAudioSource.completeRemoteCache(context, ref, owner, cacheScope)?.takeIf { downloaded }
    }
}
