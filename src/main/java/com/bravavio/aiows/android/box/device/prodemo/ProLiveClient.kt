/*
 * Provides an authenticated HTTPS client for per-device cloud settings and a live audio WebSocket.
 * Every call goes through request, which checks the closed flag and the valid callback, applies
 * the AI consent gate for operations that need it, and fetches a bearer token. The JSON calls
 * (voiceWebSearch, keyedAgentLiveConsent, manusKeyConfigured) go through json, which bridges
 * OkHttp's callbacks into a coroutine and unwraps the success/data envelope. After close, or once
 * valid returns false, new requests fail and results that arrive later are discarded.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.common.network.ApiOrigin
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * valid and bearer are called again for every request rather than captured once, so a change of
 * account or device takes effect on the next call.
 */
internal class ProLiveClient(
    internal val valid: () -> Boolean,
    private val bearer: () -> String?,
    baseUrl: String = endpointBase(),
) {
    /**
     * This is set only by close and never cleared. It is checked before and after the token is
     * fetched, and again once a response has been parsed.
     */
    internal val closed = AtomicBoolean()
    /**
     * Redirects are not followed, so a 3xx response counts as unsuccessful in json and surfaces as
     * ProLiveHttpError. callTimeout caps the whole exchange at 20 s, whatever the per-phase
     * timeouts allow.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    private val base = baseUrl.toHttpUrl()
    /**
     * The !! makes construction throw NullPointerException when ProManusGateway.endpoint yields
     * null for this base.
     */
    val manusGateway: ProServerProfilesControl.Profile = ProManusGateway.endpoint(base)!!

    init {
        // A non-https base URL fails construction with IllegalArgumentException.
        require(base.scheme == "https")
    }

    /**
     * The order matters: validity, then consent, then token, then validity again. A failure at any
     * step throws before any network work starts.
     */
    private fun request(
        path: String,
        query: Map<String, String>,
        body: JsonObject?,
        method: String? = null,
        operation: ProCloudOperation = ProCloudOperation.READ_OR_STOP,
        idempotencyKey: UUID? = null,
    ): Request {
        check(!closed.get() && valid()) { "账号或设备已变化" }
        if (ProConsentPolicy.requiresConsent(operation) && !AiConsentGate.isAccepted()) {
            throw AiConsentRequiredException()
        }
        val token = bearer()?.takeIf(String::isNotBlank) ?: error("请先登录")
        // The account or device may have changed while the token was being fetched.
        check(!closed.get() && valid()) { "账号或设备已变化" }
        // encodedPath replaces any path in the base, and query(null) drops any query it had. The
        // entries in query are then added with URL encoding.
        val url = base.newBuilder().encodedPath(path).query(null).apply {
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .apply {
                idempotencyKey?.let { header("Idempotency-Key", it.toString()) }
            }
            .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }
            .apply {
                // The method set last wins. PUT with a body first sets POST and then overrides it
                // with PUT. PATCH or PUT without a body throws IllegalArgumentException from
                // requireNotNull.
                check(method == null || method in setOf("DELETE", "PATCH", "POST", "PUT")) { "Unsupported Pro request method" }
                if (method == "DELETE") delete()
                if (method == "POST" && body == null) post(ByteArray(0).toRequestBody())
                if (method == "PATCH") patch(requireNotNull(body).toString().toRequestBody("application/json".toMediaType()))
                if (method == "PUT") put(requireNotNull(body).toString().toRequestBody("application/json".toMediaType()))
            }
            .build()
    }

    /**
     * With enabled null this only reads the setting. Enabling is sent as START_PROCESSING, so it
     * can be refused for lack of AI consent, while disabling is not.
     */
    suspend fun voiceWebSearch(deviceId: Int, enabled: Boolean? = null): Boolean {
        val path = "/v3/devices/$deviceId/voice-web-search"
        val data = if (enabled == null) {
            json(path)
        } else {
            json(
                path,
                body = JsonObject().apply { addProperty("enabled", enabled) },
                method = "PUT",
                operation = if (enabled) ProCloudOperation.START_PROCESSING else ProCloudOperation.READ_OR_STOP,
            )
        }
        val element = data.get("enabled") ?: error("缺少设备联网设置")
        // A missing or non-boolean enabled value is treated as an error rather than defaulting to
        // false.
        check(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) { "设备联网设置无效" }
        return element.asBoolean
    }

    data class KeyedLiveConsent(
        val enabled: Boolean,
        val revocationGeneration: UUID,
    ) {
        companion object {
            /** The consent that [data] carries (`enabled`, `revocation_generation`), or null when it carries none or an invalid one. */
            fun from(data: JsonObject): KeyedLiveConsent? = runCatching {
                // The return null here exits from as a whole. runCatching turns a UUID parse
                // exception into null as well.
                val enabled = data["enabled"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
                    ?: return null
                val text = ProLiveWire.string(data, "revocation_generation") ?: return null
                val generation = UUID.fromString(text)
                // UUID.fromString may accept a short form such as 1-2-3-4-5, which prints back as
                // 00000001-0002-0003-0004-000000000005. That mismatch rejects it.
                if (!generation.toString().equals(text, ignoreCase = true)) return null
                KeyedLiveConsent(enabled, generation)
            }.getOrNull()
        }
    }

    /**
     * Unlike KeyedLiveConsent.from, this throws on a missing or invalid field instead of returning
     * null.
     */
    suspend fun keyedAgentLiveConsent(
        deviceId: Int,
        enabled: Boolean? = null,
        revocationGeneration: UUID? = null,
        idempotencyKey: UUID? = null,
    ): KeyedLiveConsent {
        val path = "/v3/devices/$deviceId/agent-keyed-live-consent"
        // Enabling needs a generation to send; disabling may omit it.
        require(enabled != true || revocationGeneration != null)
        val data = if (enabled == null) {
            json(path)
        } else {
            val body = JsonObject().apply {
                addProperty("enabled", enabled)
                // A disable request carries only enabled, even when a generation was given.
                if (enabled) addProperty("revocation_generation", revocationGeneration.toString())
            }
            json(
                path,
                body = body,
                method = "PUT",
                operation = if (enabled) ProCloudOperation.START_PROCESSING else ProCloudOperation.READ_OR_STOP,
                idempotencyKey = idempotencyKey,
            )
        }
        val enabledElement = checkNotNull(data["enabled"])
        check(enabledElement.isJsonPrimitive && enabledElement.asJsonPrimitive.isBoolean)
        val generationText = checkNotNull(ProLiveWire.string(data, "revocation_generation"))
        val generation = UUID.fromString(generationText)
        // Reject values that UUID.fromString accepts leniently but that are not canonical.
        check(generation.toString().equals(generationText, ignoreCase = true))
        return KeyedLiveConsent(enabledElement.asBoolean, generation)
    }

    suspend fun manusKeyConfigured(deviceId: Int, key: String? = null): Boolean {
        require(base.isHttps)
        val element = if (key == null) {
            json("/v3/devices/$deviceId/voice-manus-key")
        } else {
            json(
                "/v3/devices/$deviceId/voice-manus-key",
                body = JsonObject().apply { addProperty("api_key", key) },
                method = "PUT",
            )
        }.get("configured")
        check(element != null && element.isJsonPrimitive && element.asJsonPrimitive.isBoolean)
        val configured = element.asBoolean
        // After a PUT the server must report configured as true; otherwise this throws
        // IllegalStateException.
        check(key == null || configured)
        return configured
    }

    suspend fun json(
        path: String,
        query: Map<String, String> = emptyMap(),
        body: JsonObject? = null,
        method: String? = null,
        operation: ProCloudOperation = ProCloudOperation.READ_OR_STOP,
        idempotencyKey: UUID? = null,
    ): JsonObject {
        return suspendCancellableCoroutine { continuation ->
            val call = try {
                client.newCall(request(path, query, body, method, operation, idempotencyKey))
            } catch (e: Exception) {
                // Errors from request resume the coroutine before any call is made, and the return
                // skips the enqueue.
                continuation.resumeWithException(e)
                return@suspendCancellableCoroutine
            }
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                // The isActive guard stops a second resume after cancellation has already ended
                // the coroutine.
                override fun onFailure(call: Call, e: IOException) = if (continuation.isActive) continuation.resumeWithException(e) else Unit
                override fun onResponse(call: Call, response: Response) {
                    runCatching {
                        response.use { http ->
                            if (!http.isSuccessful) {
                                // Only error bodies of at most 64 KiB are parsed for an error code.
                                val source = http.body?.source()
                                // Asking for one byte over the limit shows whether the body is
                                // larger. A 70,000-byte body leaves more than 65536 bytes
                                // buffered, so code becomes null.
                                source?.request(65537L)
                                val code = source?.buffer?.takeIf { it.size <= 65536L }
                                    ?.let {
                                        // An unparsable or odd error body yields a null code and
                                        // never replaces the HTTP status error.
                                        runCatching { ProLiveWire.json(it.readUtf8()).getAsJsonObject("error")?.let { error -> ProLiveWire.string(error, "code") } }.getOrNull()
                                    }
                                throw ProLiveHttpError(http.code, code)
                            }
                            val source = http.body?.source() ?: error("实时响应为空")
                            // Responses larger than 8 MiB are rejected.
                            source.request(8388609L)
                            check(source.buffer.size <= 8388608L) { "实时响应过大" }
                            val envelope = ProLiveWire.json(source.readUtf8())
                            // The success field must be present and true. A non-primitive value
                            // makes asBoolean throw, and runCatching catches that too.
                            check(envelope["success"]?.asBoolean == true) { "实时响应未确认成功" }
                            // A missing or non-object data value throws here and reaches the
                            // caller as an exception.
                            envelope["data"].asJsonObject
                        }
                    }.onSuccess { data ->
                        runCatching { check(!closed.get() && valid()) { "账号或设备已变化" } }
                            .onSuccess { if (continuation.isActive) continuation.resume(data) }
                            .onFailure { if (continuation.isActive) continuation.resumeWithException(it) }
                    }
                        .onFailure { if (continuation.isActive) continuation.resumeWithException(it) }
                }
            })
        }
    }

    /**
     * The socket shares this client's connection pool and dispatcher, but has no call or read
     * timeout. Liveness relies on 15 s pings. request is not wrapped here, so its errors throw
     * synchronously.
     */
    fun audio(path: String, listener: WebSocketListener): WebSocket =
        client.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
            .newWebSocket(request(path, emptyMap(), null), listener)

    fun close() {
        // The compare-and-set makes repeat calls no-ops.
        if (!closed.compareAndSet(false, true)) return
        // This cancels queued and running calls, so pending json callers resume through onFailure.
        client.dispatcher.cancelAll()
        cleanup.execute {
            runCatching { client.connectionPool.evictAll() }
            client.dispatcher.executorService.shutdown()
        }
    }

    companion object {
        /**
         * A single daemon thread is shared by every instance, so cleanup runs off the caller's
         * thread and never keeps the process alive.
         */
        private val cleanup = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "pro-live-http-cleanup").apply { isDaemon = true } }

        /**
         * This is read once per construction when no base URL is passed.
         */
        fun endpointBase(): String = ApiOrigin.value
    }
}
