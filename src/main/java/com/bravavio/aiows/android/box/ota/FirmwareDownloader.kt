/*
 * Downloads a firmware file over HTTP with a shared OkHttp client, hands the body to
 * FirmwareDownloadFileStore to write and check, and reports progress and the outcome on the main
 * thread. start resets the shared state under stateLock, cancels any earlier call, clears old
 * DownloadManager entries, enqueues the request and arms a response watchdog. Callbacks drop calls
 * that are no longer current. The terminal flag lets exactly one of completeSuccess,
 * completeFailure or cancel end a download, and later outcomes are dropped. Failure and cancel
 * delete the target and its partial file.
 */
package com.bravavio.aiows.android.box.ota

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bravavio.aiows.android.R
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class FirmwareDownloader(context: Context) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    /**
     * stateLock guards the swap of these fields in start and their end in the completions;
     * cancelled is also volatile so the store's stop check and dispatchProgress can read it
     * without locking.
     */
    private val stateLock = Any()
    @Volatile private var cancelled = false
    /**
     * start clears terminal, and whichever of completeSuccess, completeFailure or cancel sets it
     * first owns the single result callback.
     */
    @Volatile private var terminal = false
    private var destination: File? = null
    private var call: Call? = null
    private var onProgress: ((Int) -> Unit)? = null
    private var onResult: OnResult? = null

    /**
     * Runs on the main thread RESPONSE_TIMEOUT_MS after enqueue unless a response or failure
     * removed it first; it reports failure before cancelling, so the resulting onFailure sees a
     * call that is no longer current and adds no second result.
     */
    private val responseWatchdog = Runnable {
        val activeCall = synchronized(stateLock) {
            if (terminal) null else call
        }
        if (activeCall != null) {
            Log.w(TAG, "固件下载等待响应超时")
            completeFailure(R.string.upgrade_download_stalled)
            activeCall.cancel()
        }
    }

    /**
     * 通过 OkHttp 下载固件文件，进度和结果都回到主线程。
     * 下载文件写入应用私有外部目录，并校验完整性。
     * 成功：onResult(file, 0)；失败：onResult(null, strRes)，file 为 null。
     */
    fun start(
        url: String,
        fileName: String,
        expectedSize: Long?,
        expectedMd5: String?,
        onProgress: (Int) -> Unit,
        onResult: OnResult,
    ) {
        // A blank URL or missing external storage is reported asynchronously through the handler
        // and leaves the state of any running download untouched.
        val externalDir = appContext.getExternalFilesDir(null)
        if (url.isBlank() || externalDir == null) {
            handler.post { onResult.onResult(null, R.string.upgrade_download_failed) }
            return
        }
        // Request.Builder.url throws IllegalArgumentException for a malformed URL, such as one
        // without a scheme, which is reported as a download failure instead of crashing.
        val request = try {
            Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/octet-stream")
                .build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "固件下载地址无效 type=${e.javaClass.simpleName}")
            handler.post { onResult.onResult(null, R.string.upgrade_download_failed) }
            return
        }
        val target = File(externalDir, fileName)
        val previousCall: Call?
        synchronized(stateLock) {
            previousCall = call
            call = null
            terminal = false
            cancelled = false
            destination = target
            this.onProgress = onProgress
            this.onResult = onResult
        }
        previousCall?.cancel()
        // Disarms a watchdog left from the previous download so it cannot fire early against this
        // one.
        handler.removeCallbacks(responseWatchdog)

        removeLegacySystemDownloads()

        val newCall = HTTP_CLIENT.newCall(request)
        // If cancel() ran between the reset and here, terminal is set and the new call is never
        // enqueued.
        synchronized(stateLock) {
            if (terminal) return
            call = newCall
        }
        Log.i(TAG, "固件下载开始 expectedSize=${expectedSize ?: -1}")
        // Armed before enqueue so the timer covers connecting and waiting for headers.
        handler.postDelayed(responseWatchdog, RESPONSE_TIMEOUT_MS)
        newCall.enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The current-call check comes first so a stale callback cannot disarm the
                    // watchdog of a newer download.
                    if (!isCurrent(call)) return
                    handler.removeCallbacks(responseWatchdog)
                    if (isTerminal()) return
                    Log.w(
                        TAG,
                        "固件下载失败 type=${e.javaClass.simpleName} cancelled=${call.isCanceled()}",
                    )
                    // A socket timeout maps to the stalled message; every other I/O error gives
                    // the generic failure.
                    completeFailure(
                        if (e is java.net.SocketTimeoutException) {
                            R.string.upgrade_download_stalled
                        } else {
                            R.string.upgrade_download_failed
                        },
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // A stale response is still closed so its connection is released.
                    if (!isCurrent(call)) {
                        response.close()
                        return
                    }
                    handler.removeCallbacks(responseWatchdog)
                    response.use {
                        Log.i(
                            TAG,
                            "固件下载收到响应 code=${response.code} contentLength=${response.body?.contentLength() ?: -1}",
                        )
                        if (!response.isSuccessful) {
                            Log.w(TAG, "固件下载 HTTP 失败 code=${response.code}")
                            completeFailure(R.string.upgrade_download_failed)
                            return
                        }
                        val body = response.body
                        if (body == null) {
                            Log.w(TAG, "固件下载响应体为空")
                            completeFailure(R.string.upgrade_download_failed)
                            return
                        }
                        // The lambda gives the store a stop signal that becomes true once either
                        // the OkHttp call or this downloader has been cancelled.
                        try {
                            val verified =
                                FirmwareDownloadFileStore.writeAndVerify(
                                    input = body.byteStream(),
                                    contentLength = body.contentLength(),
                                    destination = target,
                                    expectedSize = expectedSize,
                                    expectedMd5 = expectedMd5,
                                    onProgress = ::dispatchProgress,
                                ) {
                                    call.isCanceled() || cancelled
                                }
                            Log.i(TAG, "固件下载完成 bytes=${verified.length()}")
                            // Checked again because cancel or a new start may have happened during
                            // the long write.
                            if (isCurrent(call)) completeSuccess(verified)
                        } catch (e: FirmwareIntegrityException) {
                            Log.w(
                                TAG,
                                "固件完整性校验失败 reason=${e.reason} len=${target.length()} expSize=${expectedSize}",
                            )
                            if (isCurrent(call)) completeFailure(R.string.upgrade_verify_failed)
                        } catch (e: InterruptedIOException) {
                            if (isCurrent(call)) {
                                Log.w(TAG, "固件下载中断 type=${e.javaClass.simpleName}")
                                completeFailure(
                                    if (e is java.net.SocketTimeoutException) {
                                        R.string.upgrade_download_stalled
                                    } else {
                                        R.string.upgrade_download_failed
                                    },
                                )
                            }
                        } catch (e: IOException) {
                            Log.w(TAG, "固件下载落盘失败 type=${e.javaClass.simpleName}")
                            if (isCurrent(call)) completeFailure(R.string.upgrade_download_failed)
                        }
                    }
                }
            },
        )
    }

    /**
     * Returns early once terminal, so cancelling after success keeps the delivered file; cancel
     * never calls onResult.
     */
    fun cancel() {
        handler.removeCallbacks(responseWatchdog)
        val activeCall: Call?
        synchronized(stateLock) {
            if (terminal) return
            terminal = true
            cancelled = true
            activeCall = call
            call = null
        }
        activeCall?.cancel()
        deleteDownloadFiles()
    }

    /**
     * cancelled is checked before posting and again on the main thread, because cancel can run
     * while the post is queued.
     */
    private fun dispatchProgress(value: Int) {
        if (cancelled) return
        handler.post {
            if (!cancelled) {
                onProgress?.invoke(value)
            }
        }
    }

    /**
     * If cancel or a failure already ended the download, the verified file is deleted instead of
     * reported; an errorResId of 0 marks success.
     */
    private fun completeSuccess(file: File) {
        handler.removeCallbacks(responseWatchdog)
        val result =
            synchronized(stateLock) {
                if (terminal) {
                    file.delete()
                    return
                }
                terminal = true
                call = null
                onResult
            }
        handler.post { result?.onResult(file, 0) }
    }

    /**
     * The files are deleted after the state is ended, and the callback is posted to the main
     * thread.
     */
    private fun completeFailure(errorResId: Int) {
        handler.removeCallbacks(responseWatchdog)
        val result =
            synchronized(stateLock) {
                if (terminal) return
                terminal = true
                call = null
                onResult
            }
        deleteDownloadFiles()
        handler.post { result?.onResult(null, errorResId) }
    }

    /**
     * Uses the destination set by the latest start and deletes both the partial file and the final
     * file; before any start it does nothing.
     */
    private fun deleteDownloadFiles() {
        destination?.let { file ->
            FirmwareDownloadFileStore.partialFile(file).delete()
            file.delete()
        }
    }

    private fun isTerminal(): Boolean = synchronized(stateLock) { terminal }

    private fun isCurrent(call: Call): Boolean = synchronized(stateLock) { this.call === call }

    /**
     * Queries every DownloadManager entry, removes those whose local file name ends with
     * FIRMWARE_DESTINATION_SUFFIX or whose source path is firmware-like, and only logs any
     * exception. A source path /files/firmware/box.bin matches, while /files/firmware/notes.txt
     * does not.
     */
    private fun removeLegacySystemDownloads() {
        val manager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return
        val legacyIds = mutableListOf<Long>()
        try {
            manager.query(DownloadManager.Query())?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
                val localUriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                val sourceUriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)
                while (cursor.moveToNext()) {
                    val localName =
                        cursor.getString(localUriIndex)?.let(Uri::parse)?.lastPathSegment.orEmpty()
                    val sourcePath =
                        cursor.getString(sourceUriIndex)?.let(Uri::parse)?.path.orEmpty()
                    if (
                        localName.endsWith(FIRMWARE_DESTINATION_SUFFIX) ||
                            sourcePath.isFirmwareSourcePath()
                    ) {
                        legacyIds += cursor.getLong(idIndex)
                    }
                }
            }
            if (legacyIds.isNotEmpty()) {
                // remove returns the number of entries actually removed.
                val removed = manager.remove(*legacyIds.toLongArray())
                Log.i(TAG, "已清理旧系统固件下载任务 count=$removed")
            }
        } catch (e: Exception) {
            Log.w(TAG, "清理旧系统固件下载任务失败 type=${e.javaClass.simpleName}")
        }
    }

    private fun String.isFirmwareSourcePath(): Boolean =
        contains("/firmware/") && endsWith(".bin")

    /**
     * Receives a file with 0 on success, or null with a string resource on failure; every call
     * from this class is posted to the main thread.
     */
    fun interface OnResult {
        fun onResult(file: File?, errorResId: Int)
    }

    companion object {
        private const val TAG = "FirmwareDownloader"
        private const val FIRMWARE_DESTINATION_SUFFIX = "_firmware_ota.bin"
        /**
         * The read timeout applies between reads, so a body that stops arriving raises
         * SocketTimeoutException during writing.
         */
        private const val NETWORK_TIMEOUT_SECONDS = 30L
        private const val RESPONSE_TIMEOUT_MS = 30_000L
        /**
         * One client is shared by all instances so they reuse its connection pool.
         */
        private val HTTP_CLIENT: OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
    }
}
