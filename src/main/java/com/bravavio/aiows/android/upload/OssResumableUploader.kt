/*
 * Uploads a local file to an OSS bucket with the SDK's resumable upload and keeps checkpoint state
 * under the app's files directory, so an interrupted upload can continue from where it stopped.
 * The upload entry point first tries to fetch STS credentials, then reads the bucket and endpoint
 * from the credential provider and runs one attempt through a cached OSS client. If that attempt
 * fails with a client error whose text looks like a network failure on one accelerate endpoint, it
 * retries once on the other accelerate endpoint. SDK callbacks are turned into a suspending call,
 * and errors are mapped to OssOutcome: 5xx and client-side errors are recoverable, 4xx are
 * business rejections. Checkpoint directories are named by a caller-supplied key and can be
 * deleted one at a time or all together.
 */
package com.bravavio.aiows.android.upload

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.bravavio.aiows.android.common.network.bean.StsTokenResponse
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * OSS 断点续传上传器，封装 Checkpoint Resumable Upload。
 *
 * - STS 凭证通过 [HeraOssCredentialProvider] 提供
 * - 断点存储在 `filesDir/oss_resumable_checkpoint/{checkpointKey}`
 * - 提供按 checkpointKey 清理 + 全量清理
 * - 上传结果使用 [OssOutcome] 结构化表达
 */
class OssResumableUploader private constructor(
    context: Context,
    val credentialProvider: HeraOssCredentialProvider
) {

    /**
     * Only the application context is kept, so an Activity passed to a factory or to getInstance
     * is not retained by the uploader or its OSS client.
     */
    private val appContext: Context = context.applicationContext

    companion object {
        private const val TAG = "OssResumableUploader"
        private const val CHECKPOINT_DIR_NAME = "oss_resumable_checkpoint"
        private const val OSS_ACCELERATE_ENDPOINT = "https://oss-accelerate.aliyuncs.com"
        private const val OSS_OVERSEAS_ACCELERATE_ENDPOINT = "https://oss-accelerate-overseas.aliyuncs.com"

        /**
         * Volatile so the lock-free first read in getInstance sees a fully built instance
         * published by another thread.
         */
        @Volatile
        private var instance: OssResumableUploader? = null

        /** 自管上传：绑定 identity 与已取得的 STS 授权。 */
        fun forOwnedUpload(
            context: Context,
            identity: OwnedUploadIdentity,
            grant: StsTokenResponse.StsTokenData,
        ): OssResumableUploader = OssResumableUploader(
            context = context,
            credentialProvider = HeraOssCredentialProvider(
                context,
                identity,
                grant,
            ),
        )

        /** 重导上传：不绑 identity，按需通过 [load] 拉取 token。 */
        fun forReimportUpload(
            context: Context,
            load: () -> StsTokenResponse.StsTokenData?,
        ): OssResumableUploader = OssResumableUploader(
            context = context,
            credentialProvider = HeraOssCredentialProvider(
                frozenGrantLoader = load,
            ),
        )

        /** 返回同资源的另一个 accelerate endpoint；不属于这两个域名时返回 null。 */
        internal fun alternateAccelerateEndpoint(endpoint: String): String? = when (endpoint.trimEnd('/')) {
            // The two accelerate hosts map to each other, so a second fallback would just swap
            // back. That is why uploadWithAccelerateFallback makes at most two attempts.
            OSS_ACCELERATE_ENDPOINT -> OSS_OVERSEAS_ACCELERATE_ENDPOINT
            OSS_OVERSEAS_ACCELERATE_ENDPOINT -> OSS_ACCELERATE_ENDPOINT
            else -> null
        }

        /**
         * 执行 endpoint 层 fallback：初始 endpoint 上传遇到网络错误且未被中断时，
         * 用相反的 accelerate endpoint 重试一次。业务 outcome 不触发 fallback。
         */
        internal suspend fun uploadWithAccelerateFallback(
            initialEndpoint: String,
            shouldAbort: suspend () -> Boolean = { false },
            onSwitch: (alternateEndpoint: String) -> Unit = {},
            attemptUpload: suspend (endpoint: String) -> OssUploadAttempt,
        ): OssOutcome {
            val firstAttempt = attemptUpload(initialEndpoint)
            val alternate = alternateAccelerateEndpoint(initialEndpoint)
            // A business outcome such as a 4xx rejection never sets endpointNetworkFailure, so it
            // is returned here unchanged.
            return if (!firstAttempt.endpointNetworkFailure || alternate == null) {
                firstAttempt.outcome
            } else if (shouldAbort()) {
                firstAttempt.outcome
            } else {
                onSwitch(alternate)
                // Whatever the second attempt returns is final, even if it is another network
                // failure.
                attemptUpload(alternate).outcome
            }
        }

        internal fun isEndpointNetworkFailure(vararg descriptions: String?): Boolean {
            // Null descriptions are dropped and the rest are joined with spaces. Lowercasing with
            // Locale.ROOT keeps the match independent of the device locale; for example,
            // "java.net.UnknownHostException" becomes text that contains "unknownhost".
            val text = descriptions.filterNotNull().joinToString(" ").lowercase(Locale.ROOT)
            val markers = listOf(
                "unknownhost",
                "unable to resolve host",
                "dns",
                "connectexception",
                "failed to connect",
                "network is unreachable",
                "network unreachable",
                "network connection lost",
                "not connected to internet",
                "socketexception",
                "sockettimeoutexception",
                "no route to host",
                "timed out",
            )
            // This is a plain substring test, so a marker found anywhere in any class name or
            // message counts as an endpoint network failure.
            return markers.any { it in text }
        }

        /**
         * Gives a key that stays the same for the same stableId, so a later run finds the same
         * checkpoint directory. The result is the namespace, a hyphen and 16 hex characters.
         */
        fun stableCheckpointKey(namespace: String, stableId: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(stableId.toByteArray(Charsets.UTF_8))
            // Each digest byte becomes two lowercase hex digits, negative bytes included, so
            // take(16) keeps the first 8 of the 32 SHA-256 bytes.
            val shortHex = digest.joinToString("") { "%02x".format(it) }.take(16)
            return "$namespace-$shortHex"
        }

        /**
         * OSS HTTP 状态码 → [OssOutcome] 映射。
         *
         * - 5xx → recoverable
         * - 4xx → businessReject
         * - 无法映射的 → recoverable（兜底）
         */
        internal fun classifyOssStatusCode(statusCode: Int): OssOutcome = when {
            // For example, 503 gives Recoverable, 404 gives BusinessReject, and 302 or 0 falls
            // through to Recoverable with the "unexpected" reason.
            statusCode in 500..599 ->
                OssOutcome.Recoverable(reason = "OSS HTTP $statusCode server error")
            statusCode in 400..499 ->
                OssOutcome.BusinessReject(reason = "OSS HTTP $statusCode client reject")
            else ->
                OssOutcome.Recoverable(reason = "OSS unexpected HTTP $statusCode")
        }

        /**
         * OSS SDK 异常 → [OssOutcome] 映射。
         *
         * ServiceException 按状态码映射；ClientException 统一标为 recoverable。
         */
        internal fun classifyOssException(
            clientException: ClientException?,
            serviceException: ServiceException?,
        ): OssOutcome {
            // When both exceptions are present, the service exception decides the outcome and the
            // client exception is ignored.
            if (serviceException != null) {
                val serviceStatusOutcome = classifyOssStatusCode(serviceException.statusCode)
                // classifyOssStatusCode only returns Recoverable or BusinessReject, so the other
                // branches exist to make the when exhaustive. errorCode holds the exception's
                // class name, not the OSS error code.
                return when (serviceStatusOutcome) {
                    is OssOutcome.Recoverable -> serviceStatusOutcome.copy(
                        errorCode = serviceException.javaClass.simpleName,
                    )
                    is OssOutcome.BusinessReject -> serviceStatusOutcome.copy(
                        errorCode = serviceException.javaClass.simpleName,
                    )
                    is OssOutcome.QuotaRejected -> serviceStatusOutcome.copy(
                        errorCode = serviceException.javaClass.simpleName,
                    )
                    OssOutcome.Success,
                    OssOutcome.AwaitingReview -> serviceStatusOutcome
                }
            }
            // With a null client exception the reason ends in "unknown" and errorCode is null.
            val reason = "OSS client error: ${clientException?.message ?: "unknown"}"
            return OssOutcome.Recoverable(
                reason = reason,
                errorCode = clientException?.javaClass?.simpleName,
            )
        }

        /**
         * Double-checked locking builds one shared uploader whose provider has no identity or
         * grant. The two factory methods, by contrast, return a new uploader on every call.
         */
        fun getInstance(context: Context): OssResumableUploader {
            return instance ?: synchronized(this) {
                instance ?: OssResumableUploader(
                    context = context.applicationContext,
                    credentialProvider = HeraOssCredentialProvider(),
                ).also { instance = it }
            }
        }

        /** 解析上传目标：当前直接使用 provider 缓存的 [OssUploadTarget]。 */
        internal fun resolveUploadTarget(cached: OssUploadTarget?): OssUploadTarget? = cached
    }

    /** 缓存的 OSSClient 实例 + 当前绑定的 endpoint。 */
    @Volatile
    private var clientHolder: ClientHolder? = null

    /**
     * 获取 OSSClient。
     *
     * 比对缓存 holder 的 endpoint，**不一致时整个 OSSClient 重建**。
     */
    private fun ossClientFor(endpoint: String): OSS {
        // The fast path needs no lock when the cached client already targets this endpoint.
        clientHolder?.let { holder ->
            if (holder.endpoint == endpoint) {
                return holder.client
            }
        }
        // The check is repeated under the lock so two threads asking for the same new endpoint do
        // not both build a client.
        return synchronized(this) {
            clientHolder?.let { holder ->
                if (holder.endpoint == endpoint) {
                    return@synchronized holder.client
                }
                // Endpoint 变了，重建 client
                Log.w(TAG, "OSS endpoint changed: ${holder.endpoint} -> $endpoint, rebuilding client")
            }
            // Connect timeout 30 s, socket timeout 60 s, at most 3 concurrent requests, 2
            // SDK-level retries and HTTP DNS off. These apply to every client this uploader
            // builds.
            val config = ClientConfiguration().apply {
                connectionTimeout = 30_000
                socketTimeout = 60_000
                setMaxConcurrentRequest(3)
                setMaxErrorRetry(2)
                setHttpDnsEnable(false)
            }
            val client = OSSClient(
                appContext,
                endpoint,
                credentialProvider,
                config,
            )
            // Replacing the holder keeps only one client cached. An upload already running on the
            // previous client still holds its own reference to it.
            clientHolder = ClientHolder(endpoint, client)
            client
        }
    }

    /**
     * 上传本地文件（断点续传）。
     *
     * @param file 本地文件
     * @param objectKey OSS deviceObjectKey
     * @param checkpointKey 稳定标识，用于定位 checkpoint 目录与日志。
     * @param onProgress 上传进度（整数百分比；仅百分比变化时触发）。
     * @param onTaskStarted 异步任务创建后回调，供调用方在上层生命周期中保存当前任务句柄。
     * @param contentType 可选 `Content-Type`，为 null 时不设置 metadata。
     */
    suspend fun upload(
        file: File,
        objectKey: String,
        checkpointKey: String,
        shouldAbort: (suspend () -> Boolean)? = null,
        onProgress: ((Int) -> Unit)? = null,
        onByteProgress: ((percent: Int, uploadedBytes: Long, totalBytes: Long) -> Unit)? = null,
        onTaskStarted: ((OSSAsyncTask<ResumableUploadResult>) -> Unit)? = null,
        contentType: String? = null,
    ): OssOutcome {
        // Runs before any credential or network step, so this check applies to every upload,
        // including both fallback attempts.
        DeviceTransferLocalTestMode.requireCloudAudioAllowed()

        // STS 预拉，失败仅记录日志
        val tokenOk = withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher and is wrapped in runCatching, so a failed token fetch
            // only produces the log below and does not stop the upload.
            runCatching { credentialProvider.getValidFederationToken() }
        }
        tokenOk.onFailure {
            Log.w(TAG, "STS pre-warm failed [$checkpointKey]: ${it.message}")
        }

        // Read after the pre-fetch. With no known target, nothing is started and a Recoverable
        // outcome is returned instead of an exception.
        val uploadTarget = resolveUploadTarget(credentialProvider.uploadTarget)
        if (uploadTarget == null) {
            Log.w(TAG, "OSS upload deferred [$checkpointKey]: STS unavailable and no known upload target")
            return OssOutcome.Recoverable(
                reason = "STS pre-warm failed, upload target unknown",
            )
        }
        // Checked once before any task starts; a cancel here also returns Recoverable.
        if (shouldAbort?.invoke() == true) {
            Log.i(TAG, "OSS upload skipped before start [$checkpointKey]: cancel requested")
            return OssOutcome.Recoverable(reason = "cancelled before upload task start")
        }
        Log.i(TAG, "OSS upload start [$checkpointKey]: bucket=${uploadTarget.bucket} endpoint=${uploadTarget.endpoint} objectKey=$objectKey")

        // The directory is created once and shared by both endpoint attempts.
        val checkpointDirectory = checkpointDir(checkpointKey)

        // copy keeps the bucket and swaps only the endpoint, so the alternate attempt makes
        // ossClientFor rebuild the client for the new host.
        return uploadWithAccelerateFallback(
            initialEndpoint = uploadTarget.endpoint,
            shouldAbort = { shouldAbort?.invoke() == true },
            onSwitch = { alternateEndpoint ->
                Log.w(TAG, "OSS endpoint network failure [$checkpointKey], retrying via $alternateEndpoint")
            },
            attemptUpload = { endpoint ->
                uploadOnce(
                    uploadTarget = uploadTarget.copy(endpoint = endpoint),
                    localFile = file,
                    objectKey = objectKey,
                    checkpointDirectory = checkpointDirectory,
                    stableKey = checkpointKey,
                    onProgress = onProgress,
                    onByteProgress = onByteProgress,
                    onTaskStarted = onTaskStarted,
                    contentType = contentType,
                )
            },
        )
    }

    /**
     * Starts one SDK resumable upload and suspends until its completion callback fires. It returns
     * the outcome paired with whether the failure looked like an endpoint network problem.
     */
    private suspend fun uploadOnce(
        uploadTarget: OssUploadTarget,
        localFile: File,
        objectKey: String,
        checkpointDirectory: String,
        stableKey: String,
        onProgress: ((Int) -> Unit)?,
        onByteProgress: ((percent: Int, uploadedBytes: Long, totalBytes: Long) -> Unit)?,
        onTaskStarted: ((OSSAsyncTask<ResumableUploadResult>) -> Unit)?,
        contentType: String?,
    ): OssUploadAttempt {
        val ossClient = ossClientFor(uploadTarget.endpoint)

        // The SDK calls back on its own thread, and the continuation carries the result back to
        // the suspended caller.
        return suspendCancellableCoroutine { cont ->
            val request = ResumableUploadRequest(
                uploadTarget.bucket,
                objectKey,
                localFile.absolutePath,
                checkpointDirectory,
            ).apply {
                setDeleteUploadOnCancelling(false)  // 保留断点供下次续传
                if (contentType != null) {
                    metadata = ObjectMetadata().also { it.contentType = contentType }
                }
                // These counters are captured by this request's callback, so each attempt starts
                // counting from -1 again.
                var lastProgressLog = -1
                var lastProgress = -1
                progressCallback =
                    OSSProgressCallback<ResumableUploadRequest> { _, currentSize, totalSize ->
                        val progress = if (totalSize > 0) (currentSize * 100 / totalSize).toInt() else 0
                        // 每 10% 打一条日志
                        if (progress >= lastProgressLog + 10) {
                            // Starting from -1, the first log line comes at 9% or more. After
                            // that, each log line needs at least 10 points more than the last
                            // logged value.
                            lastProgressLog = progress
                            Log.d(TAG, "OSS upload progress [$stableKey]: $progress%")
                        }
                        // Integer division decides when callbacks fire. With 1000 total bytes, 5
                        // bytes and 9 bytes both give 0, so only the first of them is reported.
                        if (progress != lastProgress) {
                            lastProgress = progress
                            onProgress?.invoke(progress)
                            onByteProgress?.invoke(progress, currentSize, totalSize)
                        }
                    }
            }

            // Returns the task handle at once; the result arrives later through the callback
            // below.
            val task = ossClient.asyncResumableUpload(
                request,
                object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
                    override fun onSuccess(
                        request: ResumableUploadRequest,
                        result: ResumableUploadResult,
                    ) {
                        // The isActive guard skips resuming once the coroutine has been cancelled
                        // or already resumed.
                        if (cont.isActive) {
                            cont.resume(
                                OssUploadAttempt(
                                    outcome = OssOutcome.Success,
                                    endpointNetworkFailure = false,
                                ),
                            )
                        }
                    }

                    override fun onFailure(
                        request: ResumableUploadRequest,
                        clientException: ClientException?,
                        serviceException: ServiceException?,
                    ) {
                        // Both exception kinds are logged independently before the outcome is
                        // chosen.
                        if (serviceException != null) {
                            Log.e(
                                TAG,
                                "OSS upload service error [$stableKey]: " +
                                    "status=${serviceException.statusCode} " +
                                    "code=${serviceException.errorCode} reqId=${serviceException.requestId}",
                            )
                        }
                        if (clientException != null) {
                            Log.e(TAG, "OSS upload client error [$stableKey]: ${clientException.message}")
                        }
                        if (cont.isActive) {
                            val outcome = classifyOssException(clientException, serviceException)
                            // A service exception means the server answered, so only client-side
                            // failures can cause an endpoint switch. The class name and message of
                            // both the exception and its cause are checked; for example, a wrapped
                            // java.net.UnknownHostException matches on its class name.
                            val shouldSwitchEndpoint = serviceException == null &&
                                isEndpointNetworkFailure(
                                    clientException?.javaClass?.name,
                                    clientException?.message,
                                    clientException?.cause?.javaClass?.name,
                                    clientException?.cause?.message,
                                )
                            cont.resume(
                                OssUploadAttempt(
                                    outcome = outcome,
                                    endpointNetworkFailure = shouldSwitchEndpoint,
                                ),
                            )
                        }
                    }
                },
            )
            // Called on the calling thread right after the task is created. When the fallback
            // runs, it is called once for each attempt with a different task.
            onTaskStarted?.invoke(task)

            // Cancelling the coroutine cancels the SDK task. Because of
            // setDeleteUploadOnCancelling(false), the checkpoint stays on disk for a later resume.
            cont.invokeOnCancellation {
                task.cancel()
            }
        }
    }

    /**
     * 返回单个文件的断点续传目录，不存在时创建。
     *
     * @param stableKey 稳定标识，用于生成持久目录。
     */
    private fun checkpointDir(stableKey: String): String {
        val key = stableKey
        // The key is used as the path below the checkpoint folder exactly as given.
        // cleanupCheckpoint builds the same path, so both must receive the same key.
        val dir = File(appContext.filesDir, "$CHECKPOINT_DIR_NAME/$key")
        // The result of mkdirs is not checked; the path is returned either way.
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    /** 清理指定 checkpointKey 的断点目录。 */
    fun cleanupCheckpoint(checkpointKey: String) {
        try {
            val key = checkpointKey
            // A false return from a partial delete is ignored here, and only thrown exceptions are
            // logged.
            File(appContext.filesDir, "$CHECKPOINT_DIR_NAME/$key").deleteRecursively()
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to clean checkpoint for $checkpointKey: ${e.message}")
        }
    }

    /** 清理所有断点目录（全清场景）。 */
    fun cleanupAllCheckpoints() {
        try {
            // Removes every key's checkpoint, so any later upload starts from the beginning.
            File(appContext.filesDir, CHECKPOINT_DIR_NAME).deleteRecursively()
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to clean checkpoint dir: ${e.message}")
        }
    }

    /**
     * 同 [cleanupAllCheckpoints]，但删除不完整时抛出 [IllegalStateException]，
     * 供调用方确认是否删干净。
     */
    fun cleanupAllCheckpointsStrict() {
        // There is no try here, so a false result from a partial delete becomes
        // IllegalStateException and any exception thrown during deletion reaches the caller.
        if (!File(appContext.filesDir, CHECKPOINT_DIR_NAME).deleteRecursively()) {
            throw IllegalStateException("checkpoint dir delete incomplete")
        }
    }

    /** 缓存的 OSSClient 与其当前生效的 endpoint，供 [ossClientFor] 判定是否重建。 */
    private class ClientHolder(val endpoint: String, val client: OSS)
}
