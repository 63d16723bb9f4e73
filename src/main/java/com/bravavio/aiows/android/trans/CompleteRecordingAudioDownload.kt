package com.bravavio.aiows.android.trans

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a recording into a scratch file beside the target and hands it to [publishScratch]
 * only when the whole body arrived (and matches the expected size, when one is given), the
 * account epoch is still active and [beforePublish] agrees. Returns whether the target was
 * published; the scratch file never outlives the call.
 */
internal class CompleteRecordingAudioDownload(
    private val client: OkHttpClient,
    private val activeEpoch: () -> Boolean,
    private val publishScratch: suspend (scratch: File, target: File) -> Boolean,
    private val log: (String) -> Unit,
    private val beforePublish: suspend () -> Boolean = { true },
) {
    suspend fun downloadToFile(url: String, target: File, expectedBytes: Long? = null): Boolean {
        if (!activeEpoch()) return false
        val scratch = File(target.parentFile, target.name + ".part")
        try {
            val written = withContext(Dispatchers.IO) {
                target.parentFile?.mkdirs()
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty body")
                    scratch.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                }
                scratch.length()
            }
            if (expectedBytes != null && written != expectedBytes) {
                log("download incomplete: expected=$expectedBytes actual=$written")
                return false
            }
            if (written <= 0L) {
                log("download empty")
                return false
            }
            if (!activeEpoch() || !beforePublish()) return false
            return publishScratch(scratch, target)
        } catch (error: IOException) {
            log("download failed: ${error.javaClass.simpleName}")
            return false
        } finally {
            if (scratch.exists()) scratch.delete()
        }
    }
}
