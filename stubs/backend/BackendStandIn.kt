/*
 * Stand-in for the app's own backend, which cannot be had here: the HTTP API that ApiClient talks to
 * (ApiService, TodoApi, ComponentAnalysisApi, MemoryApi under /v3/...), its server-sent event
 * streams (/v3/stream/{channel_id}), the EMAS APM gateway its diagnostics report to (requests with an
 * x-apm-app-key header), and the Aliyun OSS bucket the app uploads recordings to with
 * the OSS Android SDK (path-style object calls: PutObject, InitiateMultipartUpload, UploadPart,
 * ListParts, CompleteMultipartUpload, AbortMultipartUpload, HeadObject, GetObject, DeleteObject).
 *
 * It listens on 127.0.0.1 and keeps everything in memory for the run: accounts and tokens (e-mail
 * or SMS one-time codes are printed on System.out, as a mail/SMS service would deliver them),
 * cards, uploads, recordings with their transcripts and summaries, chat sessions and their event
 * streams, todos, memory, speakers, translations, subscription status (always unpaid), feedback,
 * and the legal pages (privacy policy, terms) the app opens in its web view.
 * Speech-to-text and AI replies are plain stand-in text made from the request.
 *
 * In-process: `val port = BackendStandIn.start(0)`, then point the app at it with
 * `System.setProperty("hera.api.origin", "http://127.0.0.1:$port")` before ApiClient is first used.
 * On its own: `java -cp <classes+gson+kotlin-stdlib> com.bravavio.aiows.android.stubs.backend.BackendStandIn [port]`.
 */
package com.bravavio.aiows.android.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object BackendStandIn {

    const val BUCKET = "hera-stand-in"
    private const val TOKEN_TTL_SEC = 3600
    private const val OTP_TTL_SEC = 600L
    private const val OTP_MAX_ATTEMPTS = 5
    private const val TRASH_DAYS = 30L
    /** Free plan: recording seconds per day the stand-in grants (no paid plan can be bought here). */
    private const val FREE_DAILY_SECONDS = 3600L
    private val LANGUAGE_OPTIONS = listOf("auto" to "Auto", "en" to "English", "zh" to "中文", "ja" to "日本語", "es" to "Español", "fr" to "Français", "de" to "Deutsch")

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val ids = AtomicLong(100000)

    @Volatile private var server: HttpServer? = null
    @Volatile private var ossSocket: ServerSocket? = null
    @Volatile var origin: String = ""
        private set
    /** Where the OSS stand-in listens (the endpoint the STS answer hands out). */
    @Volatile var ossOrigin: String = ""
        private set
    /**
     * Where the OSS stand-in also listens over TLS, as the server's signed links that the app plays from (the
     * voiceprint reading) are https; its certificate, for 127.0.0.1, is made when first asked, and [ossTls] trusts it.
     */
    val ossTlsOrigin: String by lazy {
        val secure = ossTls.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        Thread({ ossAccept(secure) }, "backend-stand-in-oss").apply { isDaemon = true }.start()
        "https://127.0.0.1:${secure.localPort}"
    }
    val ossTls: javax.net.ssl.SSLContext by lazy { ossTlsContext() }

    // ---- state ----------------------------------------------------------------------------

    class Account(val userId: String, var email: String?, var phone: String?) {
        val createdAt: String = now()
        var status = "active"
        var deactivatedAt: String? = null
        var recoverableUntil: String? = null
        val cards = LinkedHashMap<String, JsonObject>()
        val todos = LinkedHashMap<String, JsonObject>()
        val channels = LinkedHashMap<String, Channel>()
        val guides = LinkedHashMap<String, JsonObject>()
        val docs = HashMap<String, JsonElement>()
        val devices = LinkedHashMap<String, JsonObject>()
        val tasks = HashMap<String, JsonObject>()
        val sessions = HashMap<String, JsonObject>()
        val feedback = ArrayList<JsonObject>()
        val templates = LinkedHashMap<String, JsonObject>()
        val analyses = HashMap<String, JsonObject>()
        var aboutYou: JsonObject? = null
        var aiNoteLanguage = JsonObject().apply { addProperty("mode", "app"); addProperty("app_language", "en"); addProperty("revision", 0) }
    }

    class Channel(val id: String, var title: String?) {
        val createdAt: String = now()
        var lastMessageAt: String = createdAt
        var state = "active"
        var deletedAt: String? = null
        val messages = ArrayList<JsonObject>()
        val events = ArrayList<JsonObject>()
        var seq = 0L
    }

    private class Otp(val code: String, val expiresAt: Long) { var attempts = 0 }
    /** An id token; [family] ties it to the refresh-token chain of one sign-in, so sign-out ends both. */
    private class Token(val userId: String, val expiresAt: Long, val family: String)
    private class Upload(val key: String) {
        val parts = java.util.TreeMap<Int, ByteArray>()
    }

    private val accountsById = ConcurrentHashMap<String, Account>()
    private val accountsByLogin = ConcurrentHashMap<String, Account>()
    private val otps = ConcurrentHashMap<String, Otp>()
    private val idTokens = ConcurrentHashMap<String, Token>()
    /** Apple web-callback posts kept under one-time tickets until the app redeems them. */
    private val appleTickets = ConcurrentHashMap<String, JsonObject>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()
    private val objects = ConcurrentHashMap<String, ByteArray>()
    private val multipart = ConcurrentHashMap<String, Upload>()

    /** The part numbers of every UploadPart call the OSS stand-in received, in arrival order. */
    val ossPartUploads: MutableList<Int> = java.util.Collections.synchronizedList(ArrayList())

    /** While set and closed, UploadPart calls after part 1 wait on it, as on a stalled link. */
    @Volatile var ossStall: java.util.concurrent.CountDownLatch? = null
    private val stsKeys = ConcurrentHashMap<String, String>()
    private val lock = Object()

    /** Every e-mail and SMS the stand-in has "delivered" (one-time codes), oldest first. */
    val outbox: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Every feedback report and client-status report the stand-in accepted, oldest first (copies of the bodies). */
    val feedbackReceived: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())
    val clientStatusReceived: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())
    /** Every device clock sync the stand-in accepted (the body with its device_id), oldest first. */
    val clockSyncsReceived: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())
    /** Every telemetry event the stand-in accepted in a batch, oldest first. */
    val telemetryReceived: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())

    // ---- entry points ---------------------------------------------------------------------

    /** Starts the server on 127.0.0.1:[port] (0 = any free port) and returns the port it listens on. */
    @JvmStatic
    fun start(port: Int): Int {
        synchronized(this) {
            server?.let { return it.address.port }
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            s.createContext("/") { ex -> serve(ex) }
            s.start()
            server = s
            origin = "http://127.0.0.1:${s.address.port}"
            // OSS gets a plain socket listener of its own: the OSS SDK reads response headers by their
            // exact spelling ("Content-Type", "ETag"), which HttpServer rewrites ("Content-type", "Etag").
            val oss = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            ossSocket = oss
            ossOrigin = "http://127.0.0.1:${oss.localPort}"
            Thread({ ossAccept(oss) }, "backend-stand-in-oss").apply { isDaemon = true }.start()
            println("[backend stand-in] listening on $origin (OSS on $ossOrigin)")
            return s.address.port
        }
    }

    /** A TLS context with a new self-signed certificate for 127.0.0.1 (made with the JDK's keytool), which it also trusts. */
    private fun ossTlsContext(): javax.net.ssl.SSLContext {
        val store = java.io.File.createTempFile("oss-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val password = secret(8)
        ProcessBuilder(java.io.File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", password, "-keypass", password, "-alias", "oss", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start().waitFor()
        val keys = java.security.KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        return javax.net.ssl.SSLContext.getInstance("TLS").apply {
            init(javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }.keyManagers,
                javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
    }

    @JvmStatic
    fun stop() {
        synchronized(this) { server?.stop(0); server = null; runCatching { ossSocket?.close() }; ossSocket = null }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toIntOrNull() ?: 8787)
        println("[backend stand-in] set -Dhera.api.origin=http://127.0.0.1:$port for the app")
        Thread.currentThread().join()
    }

    // ---- request / reply ------------------------------------------------------------------

    class Call(
        val ex: HttpExchange?,
        val method: String,
        val path: String,
        val query: Map<String, List<String>>,
        val body: ByteArray,
        private val headerOf: (String) -> String? = { ex?.requestHeaders?.getFirst(it) },
    ) {
        var params: Map<String, String> = emptyMap()
        var user: Account? = null
        val json: JsonObject by lazy {
            runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
        }
        val me: Account get() = user!!
        fun q(name: String): String? = query[name]?.firstOrNull()
        fun p(name: String): String = params.getValue(name)
        fun s(vararg names: String): String? = names.firstNotNullOfOrNull { n ->
            json.get(n)?.takeIf { it.isJsonPrimitive }?.asString
        }
        fun header(name: String): String? = headerOf(name)
    }

    class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private fun json(status: Int, value: Any?): Reply =
        Reply(status, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")

    /** `{success: true, data: ...}` plus any top-level extras (paging fields). */
    private fun ok(data: Any?, vararg extra: Pair<String, Any?>): Reply {
        val out = JsonObject()
        out.addProperty("success", true)
        if (data != null) out.add("data", tree(data))
        extra.forEach { (k, v) -> if (v != null) out.add(k, tree(v)) }
        return json(200, out)
    }

    private fun fail(status: Int, code: String, message: String, field: String? = null): Reply {
        val err = JsonObject()
        err.addProperty("code", code)
        err.addProperty("message", message)
        err.addProperty("http_status", status)
        if (field != null) err.addProperty("field", field)
        val out = JsonObject()
        out.addProperty("success", false)
        out.add("error", err)
        return json(status, out)
    }

    private fun tree(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        else -> gson.toJsonTree(value)
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
        val o = JsonObject()
        pairs.forEach { (k, v) -> if (v != null) o.add(k, tree(v)) }
        return o
    }

    private fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
    private fun later(seconds: Long): String = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun nextId(): String = ids.incrementAndGet().toString()
    private fun secret(bytes: Int = 24): String {
        val b = ByteArray(bytes); random.nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /** A firmware build's image, made from its component and version: 64 KiB + a version-dependent tail of SHA-256 blocks. */
    private fun firmwareImage(component: String, version: String): ByteArray {
        val seed = "$component/$version".toByteArray()
        val size = 65_536 + (seed.sum() and 1023)
        val out = java.io.ByteArrayOutputStream(size)
        var block = MessageDigest.getInstance("SHA-256").digest(seed)
        while (out.size() < size) {
            out.write(block, 0, minOf(block.size, size - out.size()))
            block = MessageDigest.getInstance("SHA-256").digest(block)
        }
        return out.toByteArray()
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.num(name: String): Double? = get(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
    private fun JsonObject.objAt(name: String): JsonObject = get(name)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { add(name, it) }
    private fun JsonElement.copy(): JsonElement = deepCopy()

    private fun merge(target: JsonObject, patch: JsonObject) {
        for ((k, v) in patch.entrySet()) {
            val cur = target.get(k)
            if (v.isJsonObject && cur != null && cur.isJsonObject) merge(cur.asJsonObject, v.asJsonObject)
            else target.add(k, v.deepCopy())
        }
    }

    // ---- dispatch --------------------------------------------------------------------------

    private fun serve(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val call = Call(ex, ex.requestMethod.uppercase(), uri.rawPath, parseQuery(uri.rawQuery), ex.requestBody.readBytes())
            val reply = when {
                call.header("x-apm-app-key") != null -> apmReport(call)
                call.method == "GET" && call.path.startsWith("/v3/stream/") -> { stream(call); return }
                else -> route(call)
            }
            send(ex, reply)
        } catch (t: Throwable) {
            System.err.println("[backend stand-in] ${ex.requestMethod} ${ex.requestURI}: $t")
            runCatching { send(ex, fail(500, "server/internal", t.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, reply: Reply) {
        reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (reply.body.isNotEmpty() || reply.type.isNotEmpty()) ex.responseHeaders.set("Content-Type", reply.type)
        val noBody = ex.requestMethod == "HEAD" || reply.status == 204
        ex.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong().let { if (it == 0L) -1 else it })
        if (!noBody && reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, MutableList<String>>()
        raw.split('&').filter { it.isNotEmpty() }.forEach { pair ->
            val i = pair.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            val v = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            out.getOrPut(k) { ArrayList() }.add(v)
        }
        return out
    }

    private class Route(val method: String, val template: String, val auth: Boolean, val handle: (Call) -> Reply) {
        val parts = template.trim('/').split('/')
        fun match(method: String, path: String): Map<String, String>? {
            if (method != this.method) return null
            val segs = path.trim('/').split('/')
            if (segs.size != parts.size) return null
            val params = HashMap<String, String>()
            for (i in parts.indices) {
                val t = parts[i]
                if (t.startsWith("{")) params[t.trim('{', '}')] = URLDecoder.decode(segs[i], "UTF-8")
                else if (t != segs[i]) return null
            }
            return params
        }
    }

    private val routes = ArrayList<Route>()
    private fun on(method: String, template: String, auth: Boolean = true, handle: (Call) -> Reply) {
        routes += Route(method, template, auth, handle)
    }

    private fun route(call: Call): Reply {
        // Specific handlers first (their order puts fixed segments before {params}), then the
        // generic document store for the other endpoints the app declares.
        val match = routes.firstNotNullOfOrNull { r -> r.match(call.method, call.path)?.let { r to it } }
            ?: DECLARED.firstNotNullOfOrNull { r -> r.match(call.method, call.path)?.let { r to it } }
            ?: return fail(404, "not-found", "No such endpoint: ${call.method} ${call.path}")
        val (r, params) = match
        call.params = params
        if (r.auth) {
            val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
            val t = token?.let { idTokens[it] }
            if (t == null) return fail(401, if (token == null) "auth/missing-token" else "auth/invalid-token", "Sign in again")
            if (t.expiresAt < System.currentTimeMillis()) return fail(401, "auth/token-expired", "Token expired")
            call.user = accountsById[t.userId] ?: return fail(401, "auth/invalid-token", "Unknown account")
        }
        return synchronized(lock) { r.handle(call) }
    }

    /**
     * Endpoints the app declares that have no handler of their own: a per-account document store.
     * Writes merge the body into the document at that path; reads return what was written.
     */
    private val DECLARED: List<Route> by lazy {
        ROUTE_TABLE.trimIndent().lines().filter { it.isNotBlank() }.map { line ->
            val (m, p) = line.trim().split(' ')
            Route(m, p, true) { c -> document(c) }
        }
    }

    private fun document(c: Call): Reply {
        val key = c.path.trim('/')
        val docs = c.me.docs
        return when (c.method) {
            "GET" -> ok(docs[key]?.copy())
            "DELETE" -> ok(docs.remove(key) ?: obj("deleted" to false))
            else -> {
                val doc = docs[key]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                merge(doc, c.json)
                doc.addProperty("updated_at", now())
                docs[key] = doc
                ok(doc.copy())
            }
        }
    }

    // ---- accounts and tokens ----------------------------------------------------------------

    private fun issueCode(login: String, channel: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[login] = Otp(code, System.currentTimeMillis() + OTP_TTL_SEC * 1000)
        val message = "$channel to $login: your sign-in code is $code"
        outbox += message
        println("[backend stand-in] $message")
        return code
    }

    private fun checkCode(login: String, code: String?): Reply? {
        val otp = otps[login] ?: return fail(400, "otp/not-found", "Request a new code", "code")
        if (otp.expiresAt < System.currentTimeMillis()) {
            otps.remove(login); return fail(400, "otp/not-found", "The code has expired", "code")
        }
        if (otp.attempts >= OTP_MAX_ATTEMPTS) return fail(429, "otp/max-attempts", "Too many attempts", "code")
        if (otp.code != code?.trim()) {
            otp.attempts++
            return fail(400, "otp/invalid", "The code is not correct", "code")
        }
        otps.remove(login)
        return null
    }

    private fun session(a: Account, family: String = secret(8)): JsonObject {
        val id = secret(); val refresh = secret()
        idTokens[id] = Token(a.userId, System.currentTimeMillis() + TOKEN_TTL_SEC * 1000L, family)
        refreshTokens[refresh] = a.userId to family
        return obj(
            "id_token" to id, "refresh_token" to refresh, "expires_in" to TOKEN_TTL_SEC,
            "user_id" to a.userId, "account_status" to a.status, "recoverable_until" to a.recoverableUntil,
        )
    }

    private fun accountFor(login: String, email: String?, phone: String?): Account =
        accountsByLogin.getOrPut(login) {
            Account(nextId(), email, phone).also { accountsById[it.userId] = it }
        }

    private fun revokeAll(userId: String) {
        idTokens.entries.removeIf { it.value.userId == userId }
        refreshTokens.entries.removeIf { it.value.first == userId }
    }

    private fun deletionState(a: Account) = obj("status" to a.status, "deactivated_at" to a.deactivatedAt, "recoverable_until" to a.recoverableUntil)

    private fun masked(login: String): String {
        val at = login.indexOf('@')
        return if (at > 1) login.take(1) + "***" + login.substring(at) else "***" + login.takeLast(4)
    }

    init {
        on("POST", "v3/auth/email-otp/start", auth = false) { c ->
            val email = c.s("email")?.trim()?.lowercase()
            if (email.isNullOrEmpty() || !email.contains('@')) return@on fail(400, "config/email-invalid", "Enter a valid e-mail address", "email")
            issueCode(email, "mail")
            json(200, obj("success" to true, "message" to "Code sent to ${masked(email)}"))
        }
        on("POST", "v3/auth/email-otp/verify", auth = false) { c ->
            val email = c.s("email")?.trim()?.lowercase().orEmpty()
            checkCode(email, c.s("code"))?.let { return@on it }
            json(200, obj("success" to true, "data" to session(accountFor(email, email, null))))
        }
        on("POST", "v3/auth/sms-otp/start", auth = false) { c ->
            val phone = c.s("phone")?.trim()
            if (phone.isNullOrEmpty()) return@on fail(400, "sms/invalid-phone", "Enter a phone number", "phone")
            issueCode(phone, "SMS")
            json(200, obj("success" to true, "message" to "Code sent to ${masked(phone)}"))
        }
        on("POST", "v3/auth/sms-otp/verify", auth = false) { c ->
            val phone = c.s("phone")?.trim().orEmpty()
            checkCode(phone, c.s("code"))?.let { return@on it }
            json(200, obj("success" to true, "data" to session(accountFor(phone, null, phone))))
        }
        on("POST", "v3/auth/refresh", auth = false) { c ->
            val token = c.s("refresh_token", "refreshToken")
            val (userId, family) = token?.let { refreshTokens.remove(it) } ?: return@on fail(401, "auth/token-revoked", "Sign in again")
            val a = accountsById[userId] ?: return@on fail(401, "auth/token-revoked", "Sign in again")
            val s = session(a, family)
            s.addProperty("success", true)
            s.addProperty("message", "refreshed")
            s.addProperty("user_email", a.email ?: "")
            json(200, obj("success" to true, "data" to s))
        }
        on("POST", "v3/auth/logout", auth = false) { c ->
            val family = c.s("refresh_token", "refreshToken")?.let { refreshTokens.remove(it) }?.second
            family?.let { f -> idTokens.entries.removeIf { it.value.family == f } }
            c.header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { idTokens.remove(it) }
            ok(obj("revoked" to (family != null)))
        }
        on("GET", "v3/auth/identities") { c ->
            val a = c.me
            ok(obj("user_id" to a.userId, "email" to a.email, "phone" to a.phone,
                "auth_method" to if (a.email != null) "email_otp" else "sms_otp",
                "google_bound" to accountsByLogin.any { it.key.startsWith("google:") && it.value === a },
                "apple_bound" to accountsByLogin.any { it.key.startsWith("apple:") && it.value === a }))
        }
        on("POST", "v3/auth/bind-email/start") { c ->
            val email = c.s("email")?.trim()?.lowercase()
            if (email.isNullOrEmpty() || !email.contains('@')) return@on fail(400, "config/email-invalid", "Enter a valid e-mail address", "email")
            if (accountsByLogin[email]?.let { it !== c.me } == true) return@on fail(409, "email/already-bound-other-user", "This e-mail belongs to another account", "email")
            issueCode(email, "mail")
            json(200, obj("success" to true, "message" to "Code sent to ${masked(email)}"))
        }
        on("POST", "v3/auth/bind-email/verify") { c ->
            val email = c.s("email")?.trim()?.lowercase().orEmpty()
            checkCode(email, c.s("code"))?.let { return@on it }
            c.me.email = email; accountsByLogin[email] = c.me
            json(200, obj("success" to true, "data" to obj("email" to email, "user_id" to c.me.userId)))
        }
        on("POST", "v3/auth/bind-phone/start") { c ->
            val phone = c.s("phone")?.trim()
            if (phone.isNullOrEmpty()) return@on fail(400, "sms/invalid-phone", "Enter a phone number", "phone")
            issueCode(phone, "SMS")
            json(200, obj("success" to true, "message" to "Code sent to ${masked(phone)}"))
        }
        on("POST", "v3/auth/bind-phone/verify") { c ->
            val phone = c.s("phone")?.trim().orEmpty()
            checkCode(phone, c.s("code"))?.let { return@on it }
            c.me.phone = phone; accountsByLogin[phone] = c.me
            json(200, obj("success" to true, "data" to obj("phone" to phone, "user_id" to c.me.userId)))
        }
        on("GET", "v3/auth/account/deletion/status") { c -> ok(deletionState(c.me)) }
        on("POST", "v3/auth/account/deletion/start") { c ->
            val a = c.me
            val login = a.email ?: a.phone ?: return@on fail(400, "identity/query-failed", "No e-mail or phone on this account")
            issueCode("delete:${a.userId}", if (a.email != null) "mail" else "SMS")
            ok(obj("channel" to if (a.email != null) "email" else "sms", "sent_to_masked" to masked(login), "has_active_subscription" to false))
        }
        on("POST", "v3/auth/account/deletion/verify") { c ->
            val a = c.me
            checkCode("delete:${a.userId}", c.s("code"))?.let { return@on it }
            a.status = "pending_deletion"
            a.deactivatedAt = now()
            a.recoverableUntil = later(TRASH_DAYS * 86400)
            revokeAll(a.userId)
            json(200, obj("success" to true, "data" to deletionState(a)))
        }
        on("POST", "v3/auth/account/deletion/cancel", auth = false) { c ->
            val a = c.header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { idTokens[it] }?.let { accountsById[it.userId] }
                ?: return@on fail(401, "auth/invalid-token", "Sign in again")
            a.status = "active"; a.deactivatedAt = null; a.recoverableUntil = null
            json(200, obj("success" to true, "data" to deletionState(a)))
        }
        on("POST", "v3/auth/sessions/takeover", auth = false) { _ -> fail(410, "session/takeover-invalid", "No session waits for takeover") }
        // Google sign-in accepts only the ID tokens of the Google sign-in stand-in (stubs/google-signin):
        // header.payload.google-sign-in-stand-in, whose payload carries the request's nonce.
        on("POST", "v3/auth/google/verify", auth = false) { c ->
            val parts = c.s("id_token", "idToken")?.split('.').orEmpty()
            val claims = parts.takeIf { it.size == 3 && it[2] == "google-sign-in-stand-in" }
                ?.let { runCatching { JsonParser.parseString(String(java.util.Base64.getUrlDecoder().decode(it[1]))).asJsonObject }.getOrNull() }
                ?: return@on fail(401, "google/invalid-token", "The Google sign-in could not be verified")
            val nonce = claims.get("nonce")?.asString
            if (nonce == null || nonce != c.s("nonce")) return@on fail(401, "google/nonce-mismatch", "The Google sign-in could not be verified")
            val email = claims.get("email")?.asString?.lowercase()
            val a = accountFor("google:" + claims.get("sub").asString, email, null)
            json(200, obj("success" to true, "data" to session(a)))
        }
        // Apple's authorize page cannot be had: its stand-in (stubs/apple-signin) form-posts state, code and
        // id_token to the web callback as Apple would. The id_token is accepted only when its signature
        // part is apple-sign-in-stand-in and its nonce claim is the SHA-256 hex of the raw nonce sent
        // to verify. The callback keeps the post under a one-time ticket and redirects to the return
        // path, which redirects the browser to the app's return link with the ticket and state.
        on("POST", "v3/auth/apple/web-callback", auth = false) { c ->
            val form = String(c.body).split('&').mapNotNull { kv ->
                kv.split('=', limit = 2).takeIf { it.size == 2 }?.let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }
            }.toMap()
            val state = form["state"].orEmpty()
            val ticket = secret()
            appleTickets[ticket] = obj("identity_token" to form["id_token"], "authorization_code" to form["code"], "state" to state)
            Reply(302, ByteArray(0), "text/plain", mapOf("Location" to "/v3/auth/apple/return?ticket=$ticket&state=${java.net.URLEncoder.encode(state, "UTF-8")}"))
        }
        on("GET", "v3/auth/apple/return", auth = false) { c ->
            val query = listOf("ticket", "state").joinToString("&") { it + "=" + java.net.URLEncoder.encode(c.q(it).orEmpty(), "UTF-8") }
            Reply(302, ByteArray(0), "text/plain", mapOf("Location" to "$APPLE_APP_RETURN_LINK?$query"))
        }
        on("POST", "v3/auth/apple/web-ticket/redeem", auth = false) { c ->
            val data = c.s("ticket")?.let { appleTickets.remove(it) } ?: return@on fail(400, "apple/ticket-invalid", "The Apple sign-in has expired; try again")
            ok(data)
        }
        on("POST", "v3/auth/apple/verify", auth = false) { c ->
            val parts = c.s("identity_token")?.split('.').orEmpty()
            val claims = parts.takeIf { it.size == 3 && it[2] == "apple-sign-in-stand-in" }
                ?.let { runCatching { JsonParser.parseString(String(java.util.Base64.getUrlDecoder().decode(it[1]))).asJsonObject }.getOrNull() }
                ?: return@on fail(401, "apple/invalid-token", "The Apple sign-in could not be verified")
            val hashed = c.s("nonce")?.let { n -> MessageDigest.getInstance("SHA-256").digest(n.toByteArray()).joinToString("") { "%02x".format(it) } }
            if (hashed == null || claims.get("nonce")?.asString != hashed) return@on fail(401, "apple/nonce-mismatch", "The Apple sign-in could not be verified")
            val a = accountFor("apple:" + claims.get("sub").asString, claims.get("email")?.asString?.lowercase(), null)
            json(200, obj("success" to true, "data" to session(a)))
        }
        listOf("v3/auth/account/deletion/google/verify", "v3/auth/account/deletion/apple/verify").forEach { p ->
            val provider = if (p.contains("google")) "google" else "apple"
            on("POST", p, auth = false) { _ -> fail(503, "$provider/unavailable", "Sign-in with $provider is not available here; use the e-mail code") }
        }
        listOf("bind-google", "bind-apple").forEach { p ->
            val provider = p.removePrefix("bind-")
            on("POST", "v3/auth/$p") { _ -> fail(503, "$provider/unavailable", "$provider is not available here") }
            on("POST", "v3/auth/un$p") { _ -> fail(409, "$provider/not-bound", "No $provider identity is bound") }
        }
        on("GET", "v3/auth/new-customer-gift") { c -> ok(gift(c.me)) }
        // The claim grants the gift once: a later claim finds it claimed and grants nothing more.
        on("POST", "v3/auth/new-customer-gift/claim") { c ->
            if (c.me.docs["gift-claimed"] == null) c.me.docs["gift-claimed"] = obj("claimed_at" to now(),
                "expires_at" to later(GIFT_DAYS * 86400), "messages_before" to aiMessagesSent(c.me))
            ok(gift(c.me))
        }
        on("POST", "v3/auth/new-customer-gift/presentation") { c ->
            c.me.docs["gift-presented"] = tree(now())
            ok(gift(c.me))
        }
    }

    /** The app's return link for Apple's sign-in (its scheme is the app's package name). */
    private const val APPLE_APP_RETURN_LINK = "com.bravavio.aiows.android://apple-auth"

    /** The new-customer gift: AI messages, usable for this many days after the claim. */
    private const val GIFT_AI_MESSAGES = 40L
    private const val GIFT_DAYS = 30L

    private fun aiMessagesSent(a: Account): Long = a.channels.values.sumOf { ch -> ch.messages.count { it.str("role") == "user" } }.toLong()

    /**
     * A new account's gift is eligible (shown on home, prompted in the chat) until it is claimed. The free plan's
     * own AI messages are not counted here, so the claimed gift is all of the remaining and total quota.
     */
    private fun gift(a: Account): JsonObject {
        val claim = a.docs["gift-claimed"]?.asJsonObject
        val grant = giftGrant(a)
        return obj("state" to if (claim == null) "eligible" else "claimed", "amount" to GIFT_AI_MESSAGES,
            "home_visible" to (claim == null), "auto_prompt" to (claim == null),
            "remaining_quota" to (grant?.get("remaining") ?: 0), "total_quota" to (grant?.get("granted") ?: 0),
            "claimed_at" to claim?.str("claimed_at"), "expires_at" to claim?.str("expires_at"))
    }

    /** The claimed gift as the AI messages' new-customer grant: counted down by the messages sent since the claim, revoked once expired. */
    private fun giftGrant(a: Account): JsonObject? {
        val claim = a.docs["gift-claimed"]?.asJsonObject ?: return null
        val used = minOf(GIFT_AI_MESSAGES, aiMessagesSent(a) - claim.num("messages_before")!!.toLong())
        val expired = Instant.parse(claim.str("expires_at")).isBefore(Instant.now())
        return obj("granted" to GIFT_AI_MESSAGES, "used" to used, "reserved" to 0,
            "revoked" to if (expired) GIFT_AI_MESSAGES - used else 0, "remaining" to if (expired) 0 else GIFT_AI_MESSAGES - used,
            "expires_at" to claim.str("expires_at"))
    }

    // ---- subscription, quota, app/firmware versions, preferences ---------------------------

    private fun usedSecondsToday(a: Account): Long {
        val today = LocalDate.now(ZoneId.systemDefault())
        return a.cards.values.filter { card ->
            runCatching { Instant.parse(card.str("created_at")).atZone(ZoneId.systemDefault()).toLocalDate() == today }.getOrDefault(false)
        }.sumOf(::chargedSeconds)
    }

    /** The day's time a card's transcription took: its length, or what was left when it ran out of time. */
    private fun chargedSeconds(card: JsonObject): Long =
        card.objAt("_raw").num("charged_seconds")?.toLong() ?: card.objAt("payload").objAt("info").num("meeting_duration")?.toLong()?.div(1000) ?: 0L

    /**
     * Whether a transcription (of [seconds]) that would start now is refused because the day's time is used up (as
     * `v3/quota/check` answers); the server then marks the card's task failed for quota (status 5, "QUOTA_EXHAUSTED: ..."),
     * which home's card, its retry and the transcription recovery read; a card that holds a transcript keeps it. One that
     * starts with time left runs until the day's time is used up ([transcribe]).
     */
    private fun quotaRefused(a: Account, card: JsonObject, seconds: Long): Boolean {
        val left = FREE_DAILY_SECONDS - usedSecondsToday(a)
        if (left > 0) return false
        if (card.objAt("payload").get("transcript_segments") == null) {
            card.objAt("payload").objAt("temp").addProperty("meeting_task_status", 5)
            card.objAt("payload").objAt("temp").addProperty("meeting_task_status_text", "QUOTA_EXHAUSTED: Today's transcription time is used up")
            touch(card)
        }
        return true
    }

    /** A request refused for quota, as the server refuses it. */
    private fun quotaFail() = fail(429, "quota/daily-limit-reached", "Today's transcription time is used up")

    private fun tomorrow() = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toString()

    private fun subscription() = obj("plan" to "free", "status" to "none", "auto_renew" to false,
        "paid_subscription" to obj("plan" to "free", "status" to "none", "auto_renew" to false),
        "device_membership" to obj("is_valid" to false))

    init {
        on("GET", "v3/subscription/status") { _ -> ok(subscription()) }
        on("POST", "v3/subscription/refresh") { _ -> ok(subscription()) }
        on("GET", "v3/subscription/overview") { c ->
            val used = usedSecondsToday(c.me)
            ok(obj("subscription" to subscription(),
                "usage" to obj("cycle" to "daily", "reset_at" to tomorrow(),
                    "transcription" to obj("used" to used, "limit" to FREE_DAILY_SECONDS, "remaining" to maxOf(0, FREE_DAILY_SECONDS - used), "unlimited" to false),
                    "ai_messages" to obj("used" to aiMessagesSent(c.me), "unlimited" to false, "new_customer_grant" to giftGrant(c.me)))))
        }
        on("GET", "v3/device-benefits") { _ -> ok(obj("server_time" to now(), "effective_plan" to "free", "paid_plan" to "free", "items" to JsonArray(), "has_more" to false)) }
        on("POST", "v3/device-benefits/activate") { _ -> fail(404, "device-benefit/not-found", "No device benefit to activate") }
        on("POST", "v3/quota/check") { c ->
            val used = usedSecondsToday(c.me)
            val remaining = maxOf(0, FREE_DAILY_SECONDS - used)
            ok(obj("can_record" to (remaining > 0),
                "quota_info" to obj("used_seconds" to used, "remaining_seconds" to remaining, "daily_limit" to FREE_DAILY_SECONDS, "is_internal" to false),
                "reason" to if (remaining > 0) null else "daily_limit_reached",
                "transcription_quota_ok" to (remaining > 0),
                "reset_at" to tomorrow()))
        }
        on("GET", "v3/app/version/check", auth = false) { c ->
            // The stand-in publishes no builds: the running version is the latest.
            ok(obj("has_update" to false, "latest" to obj("version_code" to c.q("versionCode")?.toIntOrNull(), "version_name" to c.q("versionName"))))
        }
        on("GET", "v3/firmware/check") { c ->
            // One build above the version the app reports: its last number plus one.
            val component = c.q("component") ?: "wifi"
            val current = c.q("currentVersion").orEmpty()
            val parts = current.split('.')
            val last = parts.lastOrNull()?.toIntOrNull()
                ?: return@on ok(obj("has_update" to false, "current_version" to current, "component" to component))
            val version = (parts.dropLast(1) + (last + 1).toString()).joinToString(".")
            val image = firmwareImage(component, version)
            fun hex(algorithm: String) = MessageDigest.getInstance(algorithm).digest(image).joinToString("") { "%02x".format(it) }
            // An MR20 build names the two versions it replaces and its MR20 profile, and is served over https from the bucket.
            val mr20 = c.q("deviceType") == "mr20"
            if (mr20) objects["firmware/$component/$version.bin"] = image
            ok(obj("has_update" to true, "current_version" to current, "component" to component, "latest" to obj(
                "version" to version, "component" to component, "device_type" to c.q("deviceType"),
                "url" to (if (mr20) "$ossTlsOrigin/$BUCKET/firmware/$component/$version.bin" else "$origin/v3/firmware/images/$component/$version.bin"),
                "size" to image.size, "source_match" to (if (mr20) obj("mcu" to c.q("currentMcuVersion"), "wifi" to c.q("currentWifiVersion")) else null),
                "ota_profile" to (if (mr20) "mr20_${component}_ble_seq_v1" else if (component == "mcu") "mcu_ble_ota_v1" else "wifi_ble_ota_v1"),
                "md5" to hex("MD5"), "sha256" to hex("SHA-256"), "force_update" to false,
                "release_title" to "$component $version")))
        }
        on("GET", "v3/firmware/images/{component}/{file}", auth = false) { c ->
            val version = c.p("file").removeSuffix(".bin")
            Reply(200, firmwareImage(c.p("component"), version), "application/octet-stream")
        }
        on("GET", "v3/transcription/languages") { c ->
            ok(obj("mode" to c.q("mode"), "options" to LANGUAGE_OPTIONS.map { obj("code" to it.first, "name" to it.second) }))
        }
        on("GET", "v3/preferences/ai-note-language") { c -> ok(c.me.aiNoteLanguage.copy()) }
        on("PUT", "v3/preferences/ai-note-language") { c ->
            val cur = c.me.aiNoteLanguage
            val next = JsonObject()
            next.addProperty("mode", c.s("mode") ?: cur.str("mode"))
            c.s("language")?.let { next.addProperty("language", it) }
            next.addProperty("app_language", c.s("app_language") ?: cur.str("app_language"))
            next.addProperty("revision", (cur.num("revision") ?: 0.0).toLong() + 1)
            c.me.aiNoteLanguage = next
            ok(next.copy())
        }
        on("GET", "v3/guide-states") { c -> ok(obj("states" to c.me.guides.values.map { it.copy() })) }
        on("PUT", "v3/guide-states") { c ->
            val guide = c.s("guide") ?: return@on fail(400, "validation/guide", "guide is required", "guide")
            val g = obj("guide" to guide, "version" to (c.json.num("version")?.toInt() ?: 1), "state" to (c.s("state") ?: "seen"))
            c.me.guides[guide] = g
            ok(g.copy())
        }
        on("POST", "v3/client-status") { c ->
            val n = (c.me.docs["client-status-revision"]?.asLong ?: 0L) + 1
            c.me.docs["client-status-revision"] = tree(n)
            clientStatusReceived += c.json.deepCopy()
            println("[backend stand-in] client status #$n from ${c.me.userId}: ${c.json.keySet().joinToString(", ")}")
            ok(obj("accepted" to true, "client_instance_id" to (c.s("clientInstanceId", "client_instance_id") ?: ""),
                "report_id" to (c.s("reportId", "report_id") ?: UUID.randomUUID().toString()), "revision" to n, "received_at" to now()))
        }
        on("POST", "v3/telemetry/batch") { c ->
            val events = c.json.get("events")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
            events.filter { it.isJsonObject }.forEach { telemetryReceived += it.asJsonObject.deepCopy() }
            println("[backend stand-in] telemetry batch from ${c.me.userId}: ${events.size()} events " +
                events.filter { it.isJsonObject }.joinToString(", ") { it.asJsonObject.str("event_name").orEmpty() })
            ok(obj("accepted" to events.size(), "rejected" to 0, "duplicates" to 0))
        }
        on("POST", "v3/feedback") { c ->
            val shot = c.json.get("screenshot")?.takeIf { it.isJsonObject }?.asJsonObject?.str("data")
            if (shot != null && runCatching { java.util.Base64.getDecoder().decode(shot) }.isFailure)
                return@on fail(400, "feedback/invalid-screenshot", "The screenshot is not a base64 image", "screenshot")
            val f = c.json.deepCopy()
            val id = nextId()
            f.addProperty("feedback_id", id); f.addProperty("received_at", now())
            c.me.feedback += f
            feedbackReceived += f.deepCopy()
            println("[backend stand-in] feedback $id from ${c.me.userId}: ${c.s("note", "content", "message") ?: ""} (screenshot ${shot?.length ?: 0} chars)")
            ok(obj("feedback_id" to id, "received_at" to f.str("received_at")))
        }
        // The legal pages the app opens in its web view (LegalPageUrl): /legal/privacy, /legal/terms, each
        // also with a language suffix (-zh, -ja, -de, -fr, -ko).
        on("GET", "legal/{page}", auth = false) { c ->
            val m = Regex("(privacy|terms)(?:-(zh|ja|de|fr|ko))?").matchEntire(c.p("page"))
                ?: return@on Reply(404, "<html><body>Not found</body></html>".toByteArray(), "text/html; charset=utf-8")
            val (document, language) = m.destructured
            val title = if (document == "privacy") "Privacy Policy" else "Terms of Service"
            val html = "<!DOCTYPE html><html lang=\"${language.ifEmpty { "en" }}\"><head><title>$title</title></head>" +
                "<body><h1>$title</h1><p>Stand-in text of the $document document.</p></body></html>"
            Reply(200, html.toByteArray(), "text/html; charset=utf-8")
        }
    }

    // ---- cards ----------------------------------------------------------------------------

    private fun cardView(a: Account, card: JsonObject): JsonObject {
        val out = card.deepCopy()
        out.keySet().filter { it.startsWith("_") }.forEach { out.remove(it) }
        // The older PATCH/DELETE answer (CardResponse) reads these three from the same object.
        out.addProperty("user-id", a.userId.toLong())
        out.addProperty("card-id", card.str("card_id")!!.let { it.toLongOrNull() ?: it.hashCode().toLong() })
        if (!out.has("updated")) out.addProperty("updated", 1)
        // Uploaded audio is read back from the object store at its URL.
        val ref = out.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject?.get("info")?.takeIf { it.isJsonObject }?.asJsonObject?.get("audio_ref")?.takeIf { it.isJsonObject }?.asJsonObject
        ref?.str("object_key")?.takeIf { objects.containsKey(it) }?.let { ref.addProperty("cloud_url", "$ossOrigin/$BUCKET/$it") }
        // A recording's action items are its meeting todos as they stand now (checked, edited, deleted).
        val meetingTodos = a.todos.values.filter { it.get("parent")?.takeIf { p -> p.isJsonObject }?.asJsonObject?.str("id") == card.str("card_id") }
        if (card.has("_raw") || meetingTodos.isNotEmpty()) out.objAt("payload").objAt("info").add("action_items", tree(meetingTodos.map { t ->
            obj("todo_id" to t.str("todo_id"), "card_id" to card.str("card_id"), "task" to t.str("title"), "completed" to t.get("completed").asBoolean,
                "completed_at" to t.str("completed_at"), "assignee" to t.str("assignee"), "due_date" to t.str("due_date"), "priority" to t.str("priority"))
        }))
        return out
    }

    private fun newCard(a: Account, body: JsonObject, id: String = body.str("card_id")?.takeIf { it.isNotBlank() } ?: nextId()): JsonObject {
        val type = body.str("type") ?: body.str("card_type") ?: "note"
        val payload = body.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: JsonObject()
        val info = payload.objAt("info")
        val title = body.str("title") ?: info.str("title") ?: payload.str("title")
        if (title != null && info.str("title") == null) info.addProperty("title", title)
        val t = now()
        val card = obj("card_type" to type, "type" to type, "user_id" to a.userId, "card_id" to id, "title" to title,
            "created_at" to t, "updated_at" to t, "payload" to payload, "read_at" to null,
            "recording_source" to body.get("recording_source"))
        card.add("read_at", JsonNull.INSTANCE)
        card.addProperty("_state", "active")
        a.cards[id] = card
        return card
    }

    private fun cardOr404(c: Call, name: String = "card_id"): JsonObject? = c.me.cards[c.p(name)]

    private fun page(items: List<JsonObject>, c: Call, defaultLimit: Int): Triple<List<JsonObject>, Boolean, String?> {
        val from = c.q("cursor")?.toIntOrNull() ?: 0
        val limit = c.q("limit")?.toIntOrNull() ?: defaultLimit
        val slice = items.drop(from).take(limit)
        val more = from + slice.size < items.size
        return Triple(slice, more, if (more) (from + slice.size).toString() else null)
    }

    private fun trashView(card: JsonObject): JsonObject {
        val deleted = card.str("_deleted_at") ?: now()
        val expires = Instant.parse(deleted).plus(TRASH_DAYS, ChronoUnit.DAYS)
        val days = maxOf(0, ChronoUnit.DAYS.between(Instant.now(), expires)).toInt()
        return obj("card_id" to card.str("card_id"), "type" to card.str("type"), "title" to card.str("title"),
            "created_at" to card.str("created_at"), "deleted_at" to deleted, "expires_at" to expires.toString(),
            "remaining_days" to days, "payload" to card.get("payload"))
    }

    private fun trash(card: JsonObject): Boolean {
        if (card.str("_state") == "trashed") return false
        card.addProperty("_state", "trashed"); card.addProperty("_deleted_at", now()); card.addProperty("updated_at", now())
        return true
    }

    private fun touch(card: JsonObject) {
        card.addProperty("updated_at", now())
        card.addProperty("updated", ((card.num("updated") ?: 1.0).toInt() + 1))
    }

    init {
        bulkSelections()
        on("GET", "v3/cards") { c ->
            val a = c.me
            val state = c.q("state") ?: "active"
            val type = c.q("type")
            val source = c.q("recording_source")
            val all = a.cards.values.filter { it.str("_state") == state }
                .filter { type == null || type.split(',').contains(it.str("type")) }
                .filter { source == null || it.get("recording_source")?.toString()?.trim('"') in source.split(',') }
                .sortedBy { if (c.q("sort_by") == "meeting_time") it.objAt("payload").objAt("info").num("meeting_time")?.toLong()?.toString()?.padStart(15, '0') ?: "" else it.str("created_at") }
                .let { if (c.q("order") == "asc") it else it.reversed() }
            val (slice, more, next) = page(all, c, if (state == "trashed") 20 else 10)
            if (state == "trashed") {
                ok(slice.map { trashView(it) }, "has_more" to more, "next_cursor" to next, "total" to all.size)
            } else {
                val groups = if (c.q("group_bounds") != null)
                    all.groupBy { it.str("type") }.map { (t, l) -> obj("type" to t, "count" to l.size) } else null
                val total = if (c.q("include_total") == "true") all.size else null
                ok(slice.map { cardView(a, it) }, "has_more" to more, "next_cursor" to next, "total" to total, "groups" to groups)
            }
        }
        on("POST", "v3/cards/trash/batch") { c ->
            val ids = c.json.get("card_ids")?.asJsonArray?.map { it.asString } ?: emptyList()
            val restore = c.s("action") == "restore"
            val results = ids.map { id ->
                val card = c.me.cards[id]
                val okay = card != null && if (restore) (card.str("_state") == "trashed").also { if (it) card.addProperty("_state", "active") } else trash(card)
                obj("card_id" to id, "ok" to okay, "code" to if (okay) null else if (card == null) "card/not-found" else "card/state")
            }
            ok(obj("results" to results, "succeeded" to results.count { it.get("ok").asBoolean }, "failed" to results.count { !it.get("ok").asBoolean }))
        }
        on("POST", "v3/cards/read-state/init") { c ->
            val unread = c.json.get("unread_card_ids")?.asJsonArray?.map { it.asString }?.toSet() ?: emptySet()
            val first = c.me.docs["read-state-init"] == null
            if (first) {
                val t = now()
                c.me.cards.values.forEach { if (it.str("card_id") !in unread) it.addProperty("read_at", t) }
                c.me.docs["read-state-init"] = tree(t)
            }
            ok(obj("applied" to first, "initialized_at" to c.me.docs["read-state-init"]?.asString))
        }
        on("POST", "v3/cards/read-state/batch") { c ->
            val read = c.json.get("read")?.asBoolean ?: true
            val ids = c.json.get("card_ids")?.asJsonArray?.map { it.asString } ?: emptyList()
            val t = now()
            val results = ids.map { id ->
                val card = c.me.cards[id]
                if (card == null) obj("card_id" to id, "ok" to false, "code" to "card/not-found")
                else {
                    if (read) card.addProperty("read_at", t) else card.add("read_at", JsonNull.INSTANCE)
                    val r = obj("card_id" to id, "ok" to true); r.add("read_at", card.get("read_at")); r
                }
            }
            ok(obj("results" to results))
        }
        on("POST", "v3/cards") { c ->
            val a = c.me
            val existing = c.s("card_id")?.let { a.cards[it] }
            val card = if (existing != null) {
                merge(existing, obj("title" to c.json.get("title"), "payload" to c.json.get("payload"))); touch(existing); existing
            } else newCard(a, c.json)
            ok(cardView(a, card))
        }
        on("GET", "v3/cards/{card_id}") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            // A device file's card whose audio is uploaded, and that no bind task holds, is processing (its
            // file status): read again, the processing has ended in its transcript.
            val payload = card.get("payload") as? JsonObject
            val ref = (payload?.get("info") as? JsonObject)?.get("audio_ref") as? JsonObject
            if (payload?.get("transcript_segments") == null && ref?.str("device_file_key") != null &&
                ref.str("object_key")?.let(objects::containsKey) == true && (payload.get("temp") as? JsonObject)?.num("meeting_task_status") != 5.0 &&
                c.me.tasks.values.none { it.str("card_id") == card.str("card_id") }) transcribe(c.me, card, null)
            ok(cardView(c.me, card))
        }
        on("PATCH", "v3/cards/{card_id}") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            // An "audio" patch attaches an uploaded object as the card's audio.
            if (c.s("type") == "audio") {
                val key = c.json.objAt("payload").str("object_key") ?: return@on fail(400, "upload/object-key", "object_key is required", "object_key")
                val bytes = objects[key] ?: return@on fail(409, "upload/not-uploaded", "The audio object has not been uploaded", "object_key")
                val ref = card.objAt("payload").objAt("info").objAt("audio_ref")
                ref.addProperty("object_key", key); ref.addProperty("file_size", bytes.size); ref.addProperty("uploaded_at", now())
                touch(card)
                return@on ok(cardView(c.me, card))
            }
            val patch = c.json.deepCopy()
            patch.remove("card_id"); patch.remove("user_id")
            merge(card, patch)
            c.s("title")?.let { card.objAt("payload").objAt("info").addProperty("title", it) }
            touch(card)
            ok(cardView(c.me, card))
        }
        on("DELETE", "v3/cards/{card_id}") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            trash(card); touch(card)
            ok(cardView(c.me, card))
        }
        on("POST", "v3/cards/{card_id}/restore") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            val was = card.str("_state") == "trashed"
            card.addProperty("_state", "active"); card.remove("_deleted_at")
            ok(obj("restored" to if (was) 1 else 0, "contacts_restored" to 0, "already_active" to !was))
        }
        on("POST", "v3/cards/{card_id}/purge") { c ->
            val card = c.me.cards.remove(c.p("card_id")) ?: return@on fail(404, "card/not-found", "No such card")
            val key = card.objAt("payload").objAt("info").objAt("audio_ref").str("object_key")
            val oss = if (key != null && objects.remove(key) != null) 1 else 0
            ok(obj("hosts" to 1, "cards" to 1, "oss" to oss, "skipped_shared" to 0))
        }
        on("POST", "v3/cards/{card_id}/discard-recording-placeholder") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            val placeholder = card.objAt("payload").objAt("info").get("audio_ref") == null
            if (placeholder) c.me.cards.remove(c.p("card_id"))
            ok(obj("card_id" to c.p("card_id"), "discarded" to placeholder))
        }
        on("PATCH", "v3/cards/{card_id}/speakers") { c -> speakers(c) }
        on("PATCH", "v3/cards/{card_id}/speakers/single/time") { c -> speakers(c) }
        on("PATCH", "v3/cards/{card_id}/transcript-segments") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            val segs = c.json.get("transcript_segments") ?: c.json.get("segments")
            if (segs != null && segs.isJsonArray) card.objAt("payload").add("transcript_segments", segs.deepCopy())
            touch(card)
            ok(cardView(c.me, card))
        }
        on("PATCH", "v3/cards/{card_id}/transcript-edits") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            val rawId = card.objAt("_raw").str("raw_transcript_id")
            val opId = c.s("operation_id") ?: return@on fail(400, "edit/operation-id", "operation_id is required", "operation_id")
            // A resent operation answers what it did the first time.
            card.objAt("_ops").get(opId)?.asJsonObject?.let { return@on ok(editReceipt(card, it)) }
            if (rawId == null || c.s("raw_transcript_id") != rawId) return@on fail(409, "edit/source-changed", "The transcript is not this card's")
            val version = card.num("updated")?.toInt()?.toString()
            if (c.s("base_version") != version) return@on fail(409, "edit/version-conflict", "The transcript changed since base_version")
            val segs = card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
            val edits = c.json.get("segments")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
            if (edits.isEmpty()) return@on fail(400, "edit/segments", "segments is required", "segments")
            // Each edit names its line by start time and the text it replaces; all must still match.
            val targets = edits.map { e ->
                segs.firstOrNull { it.num("begin_time")?.toLong() == e.num("begin_time")?.toLong() && it.str("content") == e.str("segment") }
                    ?.takeIf { e.str("text") != null } ?: return@on fail(409, "edit/segment-changed", "A segment no longer matches")
            }
            targets.zip(edits).forEach { (seg, e) -> seg.addProperty("content", e.str("text")) }
            card.objAt("payload").addProperty("content", segs.joinToString(" ") { it.str("content") ?: "" })
            touch(card)
            val op = obj("operation_id" to opId, "status" to "applied", "raw_transcript_id" to rawId, "base_version" to version,
                "edit_version" to card.num("updated")?.toInt()?.toString(), "updated" to edits.size)
            card.objAt("_ops").add(opId, op)
            ok(editReceipt(card, op))
        }
        on("GET", "v3/cards/{card_id}/transcript-edits/{operation_id}") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            val op = card.objAt("_ops").get(c.p("operation_id"))?.asJsonObject
                ?: obj("operation_id" to c.p("operation_id"), "status" to "not_found", "raw_transcript_id" to card.objAt("_raw").str("raw_transcript_id"))
            ok(editReceipt(card, op))
        }
        on("POST", "v3/cards/{card_id}/retranscribe") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            val key = card.objAt("payload").objAt("info").objAt("audio_ref").str("object_key")
            if (key == null || !objects.containsKey(key)) return@on fail(409, "retranscribe_no_audio", "The recording has no audio")
            if (card.objAt("payload").get("transcript_segments") == null) return@on fail(409, "retranscribe_not_completed", "The recording is not transcribed yet")
            if (quotaRefused(c.me, card, 0)) return@on quotaFail()
            val language = c.s("language", "transcribe_language")
            transcribe(c.me, card, language)
            val taskId = nextId()
            // A re-transcription is a new transcript of the card, under its own id.
            val rawId = "rt-" + card.str("card_id") + "-" + taskId
            card.objAt("_raw").addProperty("raw_transcript_id", rawId)
            card.objAt("payload").objAt("links").addProperty("raw_transcript_id", rawId)
            // The run is done at once here, so the card's marker shows it finished.
            card.objAt("payload").objAt("temp").objAt("retranscribe").apply {
                addProperty("status", "succeeded"); addProperty("task_id", taskId); addProperty("transcribe_language", language)
            }
            ok(obj("card_id" to c.p("card_id"), "status" to "completed", "task_id" to taskId, "transcribe_language" to language))
        }
        on("POST", "v3/cards/{card_id}/refresh-summary") { c -> generateAiNote(c) }
        on("POST", "v3/cards/{card_id}/retry-generation") { c -> summarize(c) }
        on("POST", "v3/cards/{cardId}/translations") { c -> translation(c, create = true) }
        on("GET", "v3/cards/{cardId}/translations") { c -> translation(c, create = false) }
        on("POST", "v3/cards/{card_id}/ai-note-view") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            ok(aiNoteView(c.me, card, c.s("output_language"), prepare = true, retry = c.json.get("retry")?.takeIf { it.isJsonPrimitive }?.asBoolean == true))
        }
        on("GET", "v3/cards/{card_id}/ai-note-view") { c ->
            val card = cardOr404(c) ?: return@on fail(404, "card/not-found", "No such card")
            ok(aiNoteView(c.me, card, c.q("output_language")))
        }
        on("GET", "v3/raw-transcripts/{id}") { c ->
            val id = c.p("id")
            val card = c.me.cards.values.firstOrNull { it.str("card_id") == id || it.objAt("_raw").str("raw_transcript_id") == id }
                ?: return@on fail(404, "transcript/not-found", "No such transcript")
            ok(rawTranscript(c.me, card))
        }
        on("POST", "v3/shares") { c ->
            val id = c.s("source_id") ?: return@on fail(400, "share/source-required", "source_id is required", "source_id")
            if (c.me.cards[id] == null && c.me.channels[id] == null) return@on fail(404, "share/not-found", "Nothing to share under this id")
            val key = "share:${c.s("source_type")}:$id:${c.s("source_sub_id") ?: ""}"
            val existing = c.me.docs[key]?.asJsonObject
            val link = existing ?: obj("public_id" to secret(8), "source_type" to c.s("source_type"), "created_at" to now()).also {
                // The server links its share page over https on its own host.
                it.addProperty("url", "${origin.replaceFirst("http:", "https:")}/s/${it.str("public_id")}"); c.me.docs[key] = it
            }
            ok(link.deepCopy().apply { addProperty("reused", existing != null) })
        }
        on("GET", "v3/search/global") { c ->
            val q = c.q("q").orEmpty().trim().lowercase()
            if (q.isEmpty()) return@on fail(400, "search/query-required", "q is required", "q")
            val group = c.q("group") ?: "all"
            val source = c.q("recording_source")
            val cards = c.me.cards.values.filter { it.str("_state") == "active" && (it.get("payload").toString().lowercase().contains(q) || (it.str("title") ?: "").lowercase().contains(q)) }
                .filter { source == null || it.get("recording_source")?.toString()?.trim('"') in source.split(',') }
            val chats = c.me.channels.values.filter { ch -> ch.state == "active" && ((ch.title ?: "").lowercase().contains(q) || ch.messages.any { it.toString().lowercase().contains(q) }) }
            fun snippet(text: String?): String? = text?.let { t -> val i = t.lowercase().indexOf(q); if (i < 0) null else t.substring(maxOf(0, i - 30), minOf(t.length, i + q.length + 30)) }
            val (cs, cMore, cNext) = page(cards, c, 20)
            val rec = obj("total" to cards.size, "has_more" to cMore, "next_cursor" to cNext, "items" to cs.map { card ->
                val info = card.objAt("payload").objAt("info")
                obj("card_id" to card.str("card_id"), "title" to card.str("title"), "meeting_time" to info.get("meeting_time"),
                    "meeting_duration" to info.get("meeting_duration"), "created_at" to card.str("created_at"),
                    "match_field" to if (card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?.any { it.asJsonObject.str("content")?.lowercase()?.contains(q) == true } == true) "transcript" else "content",
                    "snippet" to snippet(info.str("summary") ?: card.objAt("payload").str("content")), "match_snippet" to snippet(card.get("payload").toString()))
            })
            val ai = obj("total" to chats.size, "has_more" to false, "items" to chats.take(20).map { ch ->
                channelView(ch).apply { addProperty("snippet", ch.messages.firstNotNullOfOrNull { snippet(it.objAt("content").str("text")) }) }
            })
            ok(obj("recordings" to if (group == "all" || group == "recordings") rec else null,
                "ai_chats" to if (group == "all" || group == "ai_chats") ai else null, "next_cursor" to cNext))
        }
    }

    /** Bulk selection: a snapshot of the matching cards or chats, then one operation over them. */
    private fun bulkSelections() {
        on("POST", "v3/cards/bulk-selections/snapshots") { c ->
            val a = c.me
            val type = c.s("entity_type") ?: "recording"
            val state = c.s("state") ?: "active"
            val wanted = c.json.get("key_event_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }?.toSet()
            val source = c.json.get("filters")?.takeIf { it.isJsonObject }?.asJsonObject?.str("recording_source")
            val ids = if (type == "chat_session") a.channels.values.filter { it.state == state }.map { it.id }
            else a.cards.values.filter { it.str("_state") == state && it.str("type") == "transcript" }
                .filter { source == null || it.get("recording_source")?.toString()?.trim('"') in source.split(',') }
                .filter { wanted == null || it.str("card_id") in wanted }.map { it.str("card_id")!! }
            val snap = obj("selection_id" to UUID.randomUUID().toString(), "request_id" to (c.s("request_id") ?: UUID.randomUUID().toString()),
                "eligible_count" to ids.size, "matching_count" to ids.size, "items" to ids.map { obj("id" to it, "is_sample" to false) },
                "_entity_type" to type)
            a.docs["selection:" + snap.str("selection_id")] = snap
            ok(snap.deepCopy().apply { remove("_entity_type") })
        }
        on("POST", "v3/cards/bulk-selections/snapshots/{id}/confirm") { c ->
            val a = c.me
            val snap = a.docs["selection:" + c.p("id")]?.asJsonObject ?: return@on fail(404, "selection/not-found", "No such selection")
            val action = c.s("action") ?: return@on fail(400, "selection/action", "action is required", "action")
            if (action !in setOf("trash", "restore", "purge", "export")) return@on fail(400, "selection/action", "Unknown action", "action")
            val excluded = c.json.get("excluded_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }?.toSet() ?: emptySet()
            val type = snap.str("_entity_type")!!
            val ids = snap.getAsJsonArray("items").map { it.asJsonObject.str("id")!! }.filter { it !in excluded }
            val items = ids.mapIndexed { i, id ->
                val done: String? = if (type == "chat_session") a.channels[id]?.let { ch ->
                    when (action) { "trash" -> { ch.state = "trashed"; ch.deletedAt = now(); "trashed" }
                        "restore" -> { ch.state = "active"; ch.deletedAt = null; "active" }
                        "purge" -> { a.channels.remove(id); "purged" }
                        else -> ch.state }
                } else a.cards[id]?.let { card ->
                    when (action) { "trash" -> { trash(card); "trashed" }
                        "restore" -> { card.addProperty("_state", "active"); card.remove("_deleted_at"); "active" }
                        "purge" -> { a.cards.remove(id); "purged" }
                        else -> card.str("_state") }
                }
                obj("item_id" to id, "position" to i, "status" to if (done != null) "succeeded" else "failed",
                    "current_state" to (done ?: "missing"), "code" to if (done == null) "not-found" else null)
            }
            val export = action == "export"
            val succeeded = items.count { it.str("status") == "succeeded" }
            val op = obj("operation_id" to UUID.randomUUID().toString(), "entity_type" to type, "action" to action,
                "status" to if (export) "prepared" else "completed", "selected_count" to ids.size, "server_count" to if (export) 0 else ids.size,
                "client_sample_ids" to JsonArray(), "execution" to if (export) "client" else "server",
                "counts" to if (export) null else obj("pending" to 0, "in_flight" to 0, "succeeded" to succeeded, "failed" to ids.size - succeeded, "skipped" to 0, "unknown" to 0),
                "ids" to if (export) ids else null, "created_at" to now(), "selection_id" to c.p("id"), "confirmation_request_id" to c.s("request_id"))
            a.docs["operation:" + op.str("operation_id")] = op
            a.docs["operation-items:" + op.str("operation_id")] = JsonArray().apply { items.forEach { add(it) } }
            ok(op.deepCopy())
        }
        on("GET", "v3/cards/bulk-selections/operations") { c ->
            ok(obj("operations" to c.me.docs.filterKeys { it.startsWith("operation:") }.values.map { it.deepCopy() }.sortedByDescending { it.asJsonObject.str("created_at") }))
        }
        on("GET", "v3/cards/bulk-selections/operations/{id}") { c ->
            ok(c.me.docs["operation:" + c.p("id")]?.deepCopy() ?: return@on fail(404, "operation/not-found", "No such operation"))
        }
        on("GET", "v3/cards/bulk-selections/operations/{id}/items") { c ->
            val items = c.me.docs["operation-items:" + c.p("id")]?.asJsonArray?.map { it.asJsonObject } ?: return@on fail(404, "operation/not-found", "No such operation")
            val (slice, more, next) = page(items, c, 100)
            ok(obj("operation_id" to c.p("id"), "items" to slice, "has_more" to more, "next_cursor" to next))
        }
    }

    private fun speakers(c: Call): Reply {
        val card = cardOr404(c) ?: return fail(404, "card/not-found", "No such card")
        // Body maps speaker ids to names, e.g. {"speakers": {"1": "Ann"}} or {"speaker": "1", "name": "Ann"}.
        val names = HashMap<String, String>()
        c.json.get("speakers")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (k, v) ->
            if (v.isJsonPrimitive) names[k] = v.asString else v.asJsonObject.str("name")?.let { names[k] = it }
        }
        val single = c.s("speaker", "speaker_id", "original_speaker_id")
        val name = c.s("name", "speaker_name")
        if (single != null && name != null) names[single] = name
        val begin = c.json.num("begin_time")?.toLong()
        card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { e ->
            val s = e.asJsonObject
            val id = s.str("original_speaker_id") ?: s.str("speaker")
            if (begin != null && s.num("begin_time")?.toLong() != begin) return@forEach
            names[id]?.let { s.addProperty("speaker_name", it); s.addProperty("speaker", it) }
        }
        // A contact link with the enroll_voiceprint intent learns that speaker's voice from their own lines in this
        // recording: 10 s of their audio or more is enrolled, less is rejected; the raw transcript's speakers report it.
        val segs = card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
        c.json.get("actions")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
            ?.filter { it.str("action") == "link_contact" && it.str("learning_intent") == "enroll_voiceprint" }?.forEach { act ->
                val sid = act.str("speakerId") ?: act.str("speaker_id") ?: return@forEach
                val own = segs.filter { (it.str("original_speaker_id") ?: it.str("speaker")) == sid }
                val ms = own.sumOf { ((it.num("time") ?: 0.0) - (it.num("begin_time") ?: 0.0)).toLong() }
                val enrolled = ms >= 10_000
                card.objAt("_raw").objAt("voiceprint_enroll").add(sid, obj("status" to if (enrolled) "enrolled" else "rejected-insufficient-audio",
                    "origin" to "recording", "segment_count" to own.size,
                    "reason" to if (enrolled) null else "$ms ms of the speaker's audio, 10000 ms needed"))
            }
        touch(card)
        return ok(cardView(c.me, card))
    }

    // ---- recordings: uploads, transcripts, summaries, translations -------------------------

    private fun stsFor(a: Account, key: String, uploadId: String?, protocol: String?, contentType: String?): JsonObject {
        val ak = "STS." + secret(8)
        stsKeys[ak] = a.userId
        return obj("access_key_id" to ak, "access_key_secret" to secret(), "security_token" to secret(32),
            "expiration" to later(3600), "bucket" to BUCKET, "endpoint" to ossOrigin,
            "upload_protocol" to (protocol ?: "resumable"), "upload_id" to uploadId, "object_key" to key, "content_type" to contentType)
    }

    private val ownedUploads = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>()
    private val OWNED_EXT = mapOf("audio/mp4" to "m4a", "audio/mpeg" to "mp3", "audio/wav" to "wav",
        "audio/aac" to "aac", "audio/ogg" to "ogg", "audio/flac" to "flac")

    private fun objectKey(a: Account, name: String?): String =
        "recordings/${a.userId}/${nextId()}-${(name ?: "audio").replace(Regex("[^A-Za-z0-9._-]"), "_")}"

    private fun fileUpload(c: Call): Reply {
        val a = c.me
        val name = c.s("fileName", "file_name") ?: return fail(400, "upload/file-name", "fileName is required", "fileName")
        val size = c.json.num("file_size")?.toLong() ?: 0L
        val deviceKey = c.s("device_file_key")
        // The same device file (or file name and size) maps to the same card and object.
        val known = a.cards.values.firstOrNull { card ->
            val ref = card.objAt("payload").objAt("info").objAt("audio_ref")
            (deviceKey != null && ref.str("device_file_key") == deviceKey) ||
                (ref.str("recording_audio_file_name") == name && ref.num("file_size")?.toLong() == size)
        }
        val card = known ?: newCard(a, obj("type" to "transcript", "title" to name.substringBeforeLast('.'),
            "recording_source" to c.json.get("recording_source")))
        val ref = card.objAt("payload").objAt("info").objAt("audio_ref")
        val key = ref.str("object_key") ?: objectKey(a, name)
        ref.addProperty("object_key", key); ref.addProperty("recording_audio_file_name", name); ref.addProperty("file_size", size)
        deviceKey?.let { ref.addProperty("device_file_key", it) }
        c.json.num("duration")?.let { ref.addProperty("duration_sec", it) }
        val uploaded = objects[key]?.size?.toLong() == size && size > 0
        val uploadId = ref.str("upload_id") ?: UUID.randomUUID().toString().also { ref.addProperty("upload_id", it) }
        return ok(obj("upload_url" to "$ossOrigin/$BUCKET/$key", "object_key" to key, "upload_id" to uploadId,
            "expires_at" to later(3600), "status" to if (uploaded) "uploaded" else "pending", "already_uploaded" to uploaded,
            "card_id" to card.str("card_id"), "recording_source" to card.get("recording_source"),
            "content_type" to (c.s("content_type") ?: "audio/mpeg")))
    }

    /** Stand-in speech-to-text: a transcript made from what is known of the uploaded file. */
    private fun transcribe(a: Account, card: JsonObject, language: String?) {
        val info = card.objAt("payload").objAt("info")
        val ref = info.objAt("audio_ref")
        val key = ref.str("object_key")
        val name = ref.str("recording_audio_file_name") ?: key?.substringAfterLast('/') ?: card.str("title") ?: "recording"
        val bytes = key?.let { objects[it] }
        val size = bytes?.size?.toLong() ?: ref.num("file_size")?.toLong() ?: 0L
        val durationSec = ref.num("duration_sec")?.toLong() ?: (bytes?.let(::audioMs)?.div(1000) ?: (size / 16000L)).coerceAtLeast(1L)
        ref.addProperty("duration_ms", durationSec * 1000)
        if (quotaRefused(a, card, durationSec)) return
        val left = FREE_DAILY_SECONDS - usedSecondsToday(a) + chargedSeconds(card)
        card.objAt("_raw").remove("charged_seconds")
        if (durationSec > left && card.objAt("payload").get("transcript_segments") == null) {
            // It ran out of the day's time: what was left is used, and the task fails for quota.
            card.objAt("_raw").addProperty("charged_seconds", left)
            info.addProperty("meeting_duration", durationSec * 1000)
            quotaRefused(a, card, durationSec)
            return
        }
        val digest = bytes?.let { MessageDigest.getInstance("MD5").digest(it).joinToString("") { b -> "%02x".format(b) } }
        val lines = listOf(
            "This is the stand-in transcript of $name.",
            "The recording is $size bytes and about ${durationSec} seconds long.",
            if (digest != null) "Its content checksum is $digest." else "Its audio has not been uploaded yet.",
            "Language requested: ${language ?: "auto"}.",
        )
        val step = (durationSec * 1000 / lines.size).coerceAtLeast(1)
        val segments = JsonArray()
        lines.forEachIndexed { i, text ->
            val speaker = if (i % 2 == 0) "1" else "2"
            segments.add(obj("begin_time" to i * step, "time" to (i + 1) * step, "content" to text, "index" to i,
                "is_final" to true, "speaker" to speaker, "original_speaker_id" to speaker))
        }
        card.objAt("payload").add("transcript_segments", segments)
        card.objAt("payload").addProperty("content", lines.joinToString(" "))
        info.addProperty("meeting_duration", durationSec * 1000)
        if (info.get("meeting_time") == null) info.addProperty("meeting_time", Instant.parse(card.str("created_at")).toEpochMilli())
        card.objAt("_raw").addProperty("raw_transcript_id", "rt-" + card.str("card_id"))
        card.objAt("_raw").addProperty("language", language ?: "auto")
        // A transcribed recording whose audio is stored can be transcribed again.
        card.objAt("payload").objAt("temp").objAt("retranscribe").addProperty("available", bytes != null)
        card.objAt("payload").objAt("links").addProperty("raw_transcript_id", "rt-" + card.str("card_id"))
        writeSummary(card)
        writeActionItems(a, card)
        // Transcribed: the meeting's tasks are ready (the app's status 2).
        card.objAt("payload").objAt("temp").addProperty("meeting_task_status", 2)
        card.objAt("payload").objAt("temp").remove("meeting_task_status_text")
        touch(card)
    }

    /** Stand-in action items: a follow-up on each speaker's first line, kept as meeting todos of the card; a new transcript replaces them. */
    private fun writeActionItems(a: Account, card: JsonObject) {
        val raw = card.objAt("_raw")
        raw.get("action_todo_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { a.todos.remove(it.asString) }
        val segs = card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
        val t = now()
        val ids = segs.distinctBy { it.str("speaker") }.map { s ->
            val todo = obj("todo_id" to nextId(), "source" to "meeting", "title" to "Follow up with ${s.str("speaker_name") ?: "Speaker ${s.str("speaker")}"}: ${s.str("content")}",
                "content" to "", "completed" to false, "created_at" to t, "updated_at" to t, "parent" to obj("type" to "meeting", "id" to card.str("card_id")))
            a.todos[todo.str("todo_id")!!] = todo
            todo.str("todo_id")!!
        }
        raw.add("action_todo_ids", tree(ids))
    }

    /** Stand-in AI note: the summary lists what the transcript says, line by line. */
    private fun writeSummary(card: JsonObject) {
        val payload = card.objAt("payload")
        val segs = payload.get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
        val title = card.str("title") ?: "Recording"
        val summary = if (segs.isEmpty()) "No transcript yet for $title."
        else "$title: ${segs.size} transcript lines from ${segs.mapNotNull { it.str("speaker") }.distinct().size} speakers."
        val md = buildString {
            append("# ").append(title).append("\n\n").append(summary).append("\n\n")
            segs.forEach { s -> append("- ").append(s.str("speaker_name") ?: "Speaker ${s.str("speaker")}").append(": ").append(s.str("content")).append('\n') }
        }
        val info = payload.objAt("info")
        info.addProperty("summary", summary)
        info.addProperty("digest", summary)
        info.addProperty("markdown", md)
        payload.addProperty("markdown", md)
    }

    private fun summarize(c: Call): Reply {
        val card = cardOr404(c) ?: return fail(404, "card/not-found", "No such card")
        writeSummary(card); touch(card)
        return ok(obj("card_id" to c.p("card_id"), "status" to "completed", "task_id" to nextId(), "ingest_only" to false))
    }

    private fun rawTranscript(a: Account, card: JsonObject): JsonObject {
        val segs = card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val out = JsonArray()
        val speakers = JsonObject()
        segs.forEach { e ->
            val s = e.asJsonObject
            val sp = s.str("original_speaker_id") ?: s.str("speaker") ?: "1"
            out.add(obj("index" to s.get("index"), "original_speaker_id" to sp, "speaker_id" to sp, "is_final" to true,
                "start_ms" to s.get("begin_time"), "begin_time" to s.get("begin_time"), "end_ms" to s.get("time"), "time" to s.get("time"),
                "content" to s.get("content"), "speaker" to s.get("speaker"), "speaker_name" to s.get("speaker_name")))
            if (!speakers.has(sp)) speakers.add(sp, obj("speaker_id" to sp, "name" to (s.str("speaker_name") ?: "Speaker $sp"),
                "voiceprint_enroll_status" to card.objAt("_raw").get("voiceprint_enroll")?.asJsonObject?.get(sp)))
        }
        return obj("user_id" to a.userId, "raw_transcript_id" to (card.objAt("_raw").str("raw_transcript_id") ?: "rt-" + card.str("card_id")),
            "origin" to "upload", "speakers" to speakers, "audio_ref" to card.objAt("payload").objAt("info").get("audio_ref"),
            "segments" to out, "version" to "1", "created_at" to card.str("updated_at"), "resulting_card_id" to card.str("card_id"),
            "edit_version" to card.num("updated")?.toInt()?.toString())
    }

    /** An edit operation as the app's TranscriptEditReceipt reads it, with the card's version now. */
    private fun editReceipt(card: JsonObject, op: JsonObject): JsonObject =
        op.deepCopy().apply { addProperty("current_version", card.num("updated")?.toInt()?.toString()) }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private val TRANSLATION_LANGUAGES = listOf("en" to "English", "zh" to "简体中文", "zh-Hant" to "繁體中文", "ja" to "日本語", "ko" to "한국어", "es" to "Español", "fr" to "Français", "de" to "Deutsch")

    /** Stand-in translation: each transcript line and the summary, tagged with the target language. */
    private fun translation(c: Call, create: Boolean): Reply {
        val card = c.me.cards[c.p("cardId")] ?: return fail(404, "card/not-found", "No such card")
        val target = (if (create) c.s("target_language") else c.q("target_language"))
        val scope = (if (create) c.s("scope") else c.q("scope")) ?: "all"
        val version = (card.num("updated")?.toInt() ?: 1).toString()
        val store = card.objAt("_translations")
        if (create) {
            if (target == null || TRANSLATION_LANGUAGES.none { it.first == target }) return fail(400, "translation/target", "Unsupported target_language", "target_language")
            val nodes = JsonArray()
            val rawId = card.objAt("_raw").str("raw_transcript_id")
            if (scope != "summary") card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { e ->
                val seg = e.asJsonObject
                val text = seg.str("content") ?: return@forEach
                nodes.add(obj("id" to "t-${seg.get("index")}", "module" to "transcript", "source_version" to sha256(text.trim()),
                    "translated" to "[$target] $text", "status" to "ready",
                    "anchor" to obj("ordinal" to seg.get("index"), "raw_transcript_id" to rawId, "start_ms" to seg.get("begin_time"), "end_ms" to seg.get("time"))))
            }
            val summary = card.objAt("payload").objAt("info").str("summary")
            if (scope != "transcript" && summary != null) nodes.add(obj("id" to "s-0", "module" to "summary", "source_version" to sha256(summary.trim()),
                "translated" to "[$target] $summary", "status" to "ready", "anchor" to obj("ordinal" to 0)))
            store.add("${target}_$scope", obj("job_id" to nextId(), "target_language" to target, "scope" to scope, "source_version" to version,
                "status" to if (nodes.size() > 0) "ready" else "failed", "nodes" to nodes, "completed_nodes" to nodes.size(), "total_nodes" to nodes.size()))
        }
        val job = target?.let { store.get("${it}_$scope")?.asJsonObject?.deepCopy() }
        val metadataOnly = !create && c.q("metadata_only") == "true"
        if (job != null && metadataOnly) job.add("nodes", JsonArray())
        return ok(obj("enabled" to true, "languages" to TRANSLATION_LANGUAGES.map { obj("code" to it.first, "name" to it.second) },
            "source_version" to version, "source_languages" to listOf(card.objAt("_raw").str("language")?.takeIf { it != "auto" } ?: "en"),
            "job" to job, "metadata_only" to metadataOnly, "anchors_version" to version))
    }

    /** The language an AI note is read in: the one asked for, else the account's policy (its fixed language, the transcript's, or the app's). */
    private fun aiNoteTarget(a: Account, card: JsonObject, asked: String?): String {
        val policy = a.aiNoteLanguage
        val app = policy.str("app_language") ?: "en"
        return asked ?: when (policy.str("mode")) {
            "fixed" -> policy.str("language") ?: app
            "transcript" -> card.objAt("payload").objAt("info").str("source_language")?.takeIf { it.length == 2 } ?: app
            else -> app
        }
    }

    /** A text an AI note reads: its node id, module and text, and its place among the action items. */
    private class AiNoteSource(val id: String, val module: String, val text: String, val ordinal: Int? = null)

    /** The card's texts an AI note reads, as the app's card read gives them: digest, summary, action items, speakers and analyses. */
    private fun aiNoteSources(a: Account, card: JsonObject): List<AiNoteSource> {
        val info = cardView(a, card).objAt("payload").objAt("info")
        val out = ArrayList<AiNoteSource>()
        fun add(id: String, module: String, text: String?, ordinal: Int? = null) {
            if (!text.isNullOrBlank() && out.none { it.id == id }) out.add(AiNoteSource(id, module, text, ordinal))
        }
        add("ai-note:digest", "summary", info.str("digest"))
        add("summary", "summary", info.str("summary") ?: info.str("markdown").takeIf { info.str("digest").isNullOrBlank() })
        info.get("action_items")?.takeIf { it.isJsonArray }?.asJsonArray?.forEachIndexed { i, e ->
            val item = e.asJsonObject
            add("task:m:${card.str("card_id")}:$i", "tasks", item.str("task")?.takeIf { it.isNotBlank() } ?: item.str("text"), i)
        }
        info.get("speakers")?.takeIf { it.isJsonArray }?.asJsonArray?.forEachIndexed { i, e ->
            val speaker = e.asJsonObject
            // A speaker is named by its id, else its contact card, else its place in the list.
            val identity = speaker.str("speaker_id")?.trim()?.takeIf { it.isNotEmpty() }?.let { "speaker-id:$it" }
                ?: speaker.str("contact_card_id")?.trim()?.takeIf { it.isNotEmpty() }?.let { "contact-card-id:$it" } ?: "ordinal:$i"
            add("insight:$identity", "analysis", speaker.str("speaker_summary"))
            add("insight-role:$identity", "analysis", speaker.str("role_display")?.takeIf { it.isNotBlank() } ?: speaker.str("role"))
        }
        // Each component's latest analysis result: a titled item's title and its labelled text fields, counted as the app counts them.
        a.analyses.values.filter { it.str("raw_transcript_id") == card.objAt("_raw").str("raw_transcript_id") }.sortedBy { it.str("analysis_id")!!.toLong() }
            .flatMap { it.objAt("results").entrySet() }.associate { it.key to it.value.asJsonObject }.forEach { (key, result) ->
                result.get("display_items")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }?.filter { it.str("title") != null }?.forEachIndexed { i, item ->
                    add("analysis:$key:$i:title", "analysis", item.str("title"))
                    item.get("fields")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
                        ?.filter { it.str("label") != null && it.str("value") != null && it.str("value_type") in setOf("text", "markdown") }
                        ?.forEachIndexed { j, field -> add("analysis:$key:$i:field:$j", "analysis", field.str("value")) }
                }
            }
        return out
    }

    /** The version of a text as the app computes it: SHA-256 of the text without its edge whitespace. */
    private fun textVersion(text: String) = sha256(text.trim())

    /** The version of the card's transcript, which a generation is made from. */
    private fun transcriptVersion(card: JsonObject) = sha256(card.objAt("payload").get("transcript_segments")?.toString() ?: "")

    /**
     * The card's latest AI note generation as it stands: a processing one is done when read (the summary written
     * again from the transcript), and one whose transcript changed since it started is stale.
     */
    private fun aiNoteGeneration(card: JsonObject): JsonObject? {
        val generation = card.objAt("_ai_note").get("generation")?.asJsonObject ?: return null
        if (generation.str("status") in setOf("processing", "ready") && generation.str("source_version") != transcriptVersion(card)) {
            generation.addProperty("status", "stale")
        } else if (generation.str("status") == "processing") {
            writeSummary(card); touch(card)
            generation.addProperty("status", "ready")
        }
        return generation.deepCopy()
    }

    /**
     * The AI note read in a language (asked, else the account's policy) from the card's texts. A reading is prepared
     * on request ([prepare]; again when [retry]) as a job of one node per text: pending, then running and ready on
     * the next reads; its nodes carry the text in the target language (tagged with it unless that is the
     * transcript's). Until prepared for the texts as they are now, the reading is "none".
     */
    private fun aiNoteView(a: Account, card: JsonObject, asked: String?, prepare: Boolean = false, retry: Boolean = false): JsonObject {
        val info = card.objAt("payload").objAt("info")
        if (info.str("markdown") == null) writeSummary(card)
        val generation = aiNoteGeneration(card)
        val target = aiNoteTarget(a, card, asked).take(2).lowercase()
        // The stand-in writes its transcripts and summaries in English unless the transcript was asked for in another language.
        val original = card.objAt("_raw").str("language")?.takeIf { it.length == 2 } ?: "en"
        val sources = aiNoteSources(a, card)
        val version = sha256(sources.joinToString("\n") { "${it.id}=${textVersion(it.text)}" })
        val jobs = card.objAt("_ai_note").objAt("jobs")
        var job = jobs.get(target)?.asJsonObject?.takeIf { it.str("source_version") == version }
        if (prepare && sources.isNotEmpty() && (job == null || retry)) {
            job = obj("job_id" to nextId(), "source_version" to version, "status" to "pending")
            jobs.add(target, job)
        } else if (!prepare && job != null) {
            job.addProperty("status", if (job.str("status") == "pending") "running" else "ready")
        }
        val status = job?.str("status") ?: "none"
        val nodes = sources.map { source ->
            obj("id" to source.id, "module" to source.module, "source_version" to textVersion(source.text), "status" to status,
                "translated" to (if (status != "ready") null else if (target == original) source.text else "[$target] ${source.text}"),
                "anchor" to source.ordinal?.let { obj("ordinal" to it) }, "source_language" to original)
        }
        return obj("policy" to a.aiNoteLanguage.deepCopy(), "target_language" to target, "source_version" to version, "status" to status,
            "generation" to generation, "original_language" to original,
            "source_nodes" to sources.map { obj("id" to it.id, "module" to it.module, "source_version" to textVersion(it.text)) },
            "job" to job?.let { obj("job_id" to it.str("job_id"), "target_language" to target, "scope" to "ai_note", "source_version" to version,
                "status" to status, "nodes" to nodes, "completed_nodes" to if (status == "ready") nodes.size else 0, "total_nodes" to nodes.size) })
    }

    /**
     * Starts a generation of the card's AI note in the asked language (or the account's policy, or that of the
     * generation named to retry): processing, then ready on a later read ([aiNoteGeneration]).
     */
    private fun generateAiNote(c: Call): Reply {
        val card = cardOr404(c) ?: return fail(404, "card/not-found", "No such card")
        val requestId = c.s("client_request_id") ?: return fail(400, "generation/client-request-id", "client_request_id is required", "client_request_id")
        val note = card.objAt("_ai_note")
        val previous = note.get("generation")?.asJsonObject
        // A resent request answers the generation it started.
        if (previous?.str("client_request_id") != requestId) {
            val language = c.s("generation_id")?.let { id -> previous?.takeIf { it.str("generation_id") == id }?.str("output_language")
                ?: return fail(404, "generation/not-found", "No such generation", "generation_id") }
                ?: aiNoteTarget(c.me, card, c.s("output_language"))
            if (language.length != 2) return fail(400, "generation/output-language", "Unsupported output_language", "output_language")
            note.add("generation", obj("generation_id" to nextId(), "client_request_id" to requestId, "card_id" to card.str("card_id"),
                "source_version" to transcriptVersion(card), "output_language" to language, "status" to "processing",
                "policy" to c.me.aiNoteLanguage.deepCopy().apply { addProperty("output_language", language) }))
        }
        val generation = note.get("generation").asJsonObject.deepCopy()
        return ok(obj("card_id" to c.p("card_id"), "status" to generation.str("status"), "task_id" to generation.str("generation_id"),
            "ingest_only" to false, "generation" to generation))
    }

    private fun bind(c: Call): Reply {
        val a = c.me
        val cardId = c.s("card_id")
        val key = c.s("object_key") ?: return fail(400, "upload/object-key", "object_key is required", "object_key")
        val card = cardId?.let { a.cards[it] } ?: newCard(a, obj("type" to "transcript", "title" to key.substringAfterLast('/').substringBeforeLast('.'),
            "recording_source" to c.json.get("recording_source")), cardId ?: nextId())
        val bytes = objects[key] ?: return fail(409, "upload/not-uploaded", "The audio object has not been uploaded", "object_key")
        val ref = card.objAt("payload").objAt("info").objAt("audio_ref")
        ref.addProperty("object_key", key)
        ref.addProperty("file_size", bytes.size)
        if (ref.str("recording_audio_file_name") == null) ref.addProperty("recording_audio_file_name", key.substringAfterLast('/'))
        c.json.num("duration_sec")?.let { ref.addProperty("duration_sec", it) }
        val existing = a.tasks.values.firstOrNull { it.str("card_id") == card.str("card_id") && it.str("object_key") == key }
        if (existing != null && existing.str("status") != "awaiting_review") return ok(existing.deepCopy().apply { addProperty("idempotent", true) })
        val seconds = ref.num("duration_sec")?.toLong() ?: audioMs(bytes)?.div(1000) ?: (bytes.size / 16000L)
        ref.addProperty("duration_ms", seconds * 1000)
        // Five hours or more waits for the user's review unless the bind says it was confirmed.
        val review = seconds >= LONG_RECORDING_SECONDS && c.json.get("confirm_long_recording")?.takeIf { it.isJsonPrimitive }?.asBoolean != true
        // A card already transcribed (a device file's card, read after its upload) needs no more of the day's time.
        if (!review && card.objAt("payload").get("transcript_segments") == null && quotaRefused(a, card, seconds)) return quotaFail()
        val task = existing ?: obj("task_id" to nextId(), "card_id" to card.str("card_id"), "object_key" to key, "oss_object_key" to key,
            "title" to card.str("title"), "estimated_duration" to 0, "audio_duration_sec" to seconds, "recording_source" to card.get("recording_source"))
        a.tasks[task.str("task_id")!!] = task
        if (review) {
            task.addProperty("status", "awaiting_review"); task.addProperty("confirmation_required", true)
            card.objAt("payload").objAt("temp").add("transcription_review", obj("state" to "awaiting_review", "task_id" to task.str("task_id"), "duration_sec" to seconds))
            return ok(task.deepCopy())
        }
        confirmTask(a, task, c.s("transcribe_language"))
        return ok(task.deepCopy())
    }

    private val LONG_RECORDING_SECONDS = 5 * 60 * 60L

    /** Transcribes a task's recording and marks it completed; a reviewed task records when it was confirmed. */
    private fun confirmTask(a: Account, task: JsonObject, language: String?) {
        val card = a.cards[task.str("card_id")] ?: return
        if (task.str("status") == "awaiting_review") {
            task.addProperty("long_recording_confirmed_at", now()); task.remove("confirmation_required")
            card.objAt("payload").objAt("temp").remove("transcription_review")
        }
        transcribe(a, card, language)
        task.addProperty("status", "completed")
    }

    private fun recordingSession(c: Call, reimport: Boolean): Reply {
        val a = c.me
        val key = c.s("session_key") ?: return fail(400, "recording/session-key", "session_key is required", "session_key")
        val segs = c.json.get("segments")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
        val existing = a.sessions[key]
        val card = existing?.str("card_id")?.let { a.cards[it] } ?: newCard(a, obj("type" to "transcript",
            "title" to (segs.firstOrNull()?.str("file_name")?.substringBeforeLast('.') ?: "Recording"),
            "recording_source" to c.json.get("recording_source")))
        val info = card.objAt("payload").objAt("info")
        val manifest = JsonArray()
        segs.forEach { manifest.add(it.deepCopy()) }
        info.add("audio_manifest", obj("segments" to manifest))
        val totalSec = segs.sumOf { it.num("duration_sec")?.toLong() ?: 0L }
        val totalSize = segs.sumOf { it.num("file_size")?.toLong() ?: 0L }
        val ref = info.objAt("audio_ref")
        segs.firstOrNull()?.let { ref.addProperty("recording_audio_file_name", it.str("file_name")) }
        ref.addProperty("file_size", totalSize); ref.addProperty("duration_sec", totalSec)
        transcribe(a, card, null)
        val hash = MessageDigest.getInstance("SHA-256").digest(manifest.toString().toByteArray()).joinToString("") { "%02x".format(it) }
        val s = obj("session_id" to (existing?.str("session_id") ?: nextId()), "card_id" to card.str("card_id"), "state" to "completed",
            "manifest_hash" to hash, "card_deleted" to false, "applied" to (existing == null),
            "reimport_request_id" to c.s("reimport_request_id"), "source_card_id" to c.s("source_card_id"),
            "time_quality" to "device", "meeting_time_ms" to info.num("meeting_time")?.toLong(),
            "reimport_scope" to if (reimport) c.s("reimport_scope") else null, "source_reference" to c.s("source_reference"), "source_locator" to c.s("source_locator"))
        a.sessions[key] = s
        a.sessions[s.str("session_id")!!] = s
        return ok(s.deepCopy())
    }

    /** What the stand-in knows of each device file: the card and object its upload went to. */
    private fun fileStatus(c: Call): Reply {
        val files = c.json.get("files")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
        return ok(files.map { f ->
            val key = f.str("device_file_key")
            val card = c.me.cards.values.firstOrNull { it.objAt("payload").objAt("info").objAt("audio_ref").str("device_file_key") == key }
            val ref = card?.objAt("payload")?.objAt("info")?.objAt("audio_ref")
            val objectKey = ref?.str("object_key")
            val status = when {
                card == null -> "not_found"
                objectKey != null && objects.containsKey(objectKey) && card.objAt("payload").get("transcript_segments") != null -> "uploaded"
                objectKey != null && objects.containsKey(objectKey) -> "processing"
                else -> "missing"
            }
            obj("device_file_key" to key, "status" to status, "card_id" to card?.str("card_id"), "object_key" to objectKey,
                "file_size" to ref?.num("file_size")?.toLong(), "updated_at" to card?.str("updated_at"),
                "recording_source" to card?.get("recording_source"), "card_deleted" to (card?.str("_state") == "trashed"))
        })
    }

    private fun markUploaded(c: Call): Reply {
        val key = c.s("object_key") ?: return fail(400, "upload/object-key", "object_key is required", "object_key")
        val size = c.json.num("file_size")?.toLong()
        val stored = objects[key] ?: return fail(409, "upload/not-uploaded", "The audio object has not been uploaded", "object_key")
        if (size != null && stored.size.toLong() != size) return fail(409, "upload/size-mismatch", "Uploaded ${stored.size} bytes, expected $size", "file_size")
        c.me.cards.values.map { it.objAt("payload").objAt("info").objAt("audio_ref") }.firstOrNull { it.str("object_key") == key }
            ?.let { ref -> c.s("device_file_key")?.let { ref.addProperty("device_file_key", it) }; ref.addProperty("uploaded_at", now()) }
        return ok(obj("status" to "uploaded", "object_key" to key, "already_uploaded" to false, "reimport_context" to c.json.get("reimport_context")))
    }

    init {
        on("POST", "v3/aliyun/sts-token") { c ->
            val uploadId = c.s("upload_id")
            // owned-v1: a new upload gets its own id and key owned-audio/v1/<id>/audio.<ext>; a
            // renewal names its id and gets the same key and content type back.
            if (c.s("upload_protocol") == "owned-v1") {
                val owned = if (uploadId != null) ownedUploads[uploadId]
                    ?: return@on fail(404, "upload/unknown-upload", "No such upload", "upload_id")
                else {
                    val type = c.s("content_type") ?: return@on fail(400, "upload/content-type", "content_type is required", "content_type")
                    val ext = OWNED_EXT[type] ?: return@on fail(400, "upload/content-type", "Unsupported content type", "content_type")
                    val id = UUID.randomUUID().toString()
                    Pair("owned-audio/v1/$id/audio.$ext", type).also { ownedUploads[id] = it }
                }
                val id = uploadId ?: owned.first.split('/')[2]
                return@on ok(stsFor(c.me, owned.first, id, "owned-v1", owned.second))
            }
            val sessionCard = c.s("recordingSessionId")?.let { c.me.sessions[it]?.str("card_id") }?.let { c.me.cards[it] }
            val key = sessionCard?.objAt("payload")?.objAt("info")?.objAt("audio_ref")?.str("object_key")
                ?: c.me.cards.values.map { it.objAt("payload").objAt("info").objAt("audio_ref") }.firstOrNull { uploadId != null && it.str("upload_id") == uploadId }?.str("object_key")
                ?: objectKey(c.me, null)
            ok(stsFor(c.me, key, uploadId, c.s("upload_protocol"), c.s("content_type")))
        }
        on("POST", "v3/recording-sessions/reimports/sts-token") { c ->
            ok(stsFor(c.me, objectKey(c.me, c.s("file_name")), c.s("upload_id"), c.s("upload_protocol"), c.s("content_type")))
        }
        on("POST", "v3/aliyun/file-upload") { c -> fileUpload(c) }
        on("POST", "v3/aliyun/start-realtime-meeting") { c ->
            // A realtime transcription meeting for a recording session: refused for a language the
            // realtime list does not offer, or when the day's transcription time is used up.
            val language = c.s("transcribe_language")
            if (language != null && LANGUAGE_OPTIONS.none { it.first == language }) {
                return@on fail(400, "invalid_transcribe_language", "Unsupported transcribe language: $language", "transcribe_language")
            }
            val remaining = maxOf(0, FREE_DAILY_SECONDS - usedSecondsToday(c.me))
            if (remaining <= 0) return@on fail(403, "quota/daily-limit-reached", "Today's transcription time is used up")
            val taskId = UUID.randomUUID().toString().replace("-", "")
            val meeting = obj("task_id" to taskId, "recording_session_id" to c.s("recordingSessionId"),
                "transcribe_language" to language, "status" to "open", "created_at" to now())
            c.me.docs["v3/aliyun/realtime-meetings/$taskId"] = meeting
            ok(obj("meeting_join_url" to "wss://${c.header("Host") ?: "127.0.0.1"}/v3/aliyun/realtime-meetings/$taskId",
                "task_id" to taskId,
                "quota_info" to obj("used_seconds" to FREE_DAILY_SECONDS - remaining, "remaining_seconds" to remaining,
                    "daily_limit" to FREE_DAILY_SECONDS, "is_internal" to false)))
        }
        on("POST", "v3/recording-sessions/reimports/file-upload") { c -> fileUpload(c) }
        on("POST", "v3/offline/bind") { c -> bind(c) }
        on("GET", "v3/offline/tasks/{task_id}") { c ->
            ok(c.me.tasks[c.p("task_id")]?.deepCopy()?.apply { remove("_registered") } ?: return@on fail(404, "task/not-found", "No such task"))
        }
        on("POST", "v3/offline/tasks/{task_id}/confirm") { c ->
            val t = c.me.tasks[c.p("task_id")] ?: return@on fail(404, "task/not-found", "No such task")
            if (c.me.cards[t.str("card_id")]?.let { quotaRefused(c.me, it, t.num("audio_duration_sec")?.toLong() ?: 0) } == true) return@on quotaFail()
            confirmTask(c.me, t, null)
            ok(t.deepCopy())
        }
        on("GET", "v3/offline/reviews") { c ->
            val waiting = c.me.tasks.values.filter { it.str("status") == "awaiting_review" && it.get("_registered") != null }
                .map { t -> t.deepCopy().apply { remove("_registered"); c.me.cards[t.str("card_id")]?.str("title")?.let { addProperty("title", it) } } }
            val (slice, more, next) = page(waiting, c, 50)
            ok(obj("items" to slice, "total_count" to waiting.size, "total_duration_sec" to waiting.sumOf { it.num("audio_duration_sec")?.toLong() ?: 0L },
                "has_more" to more, "next_cursor" to next))
        }
        // Registers tasks awaiting review in the review list, at most 50 a batch.
        on("POST", "v3/offline/reviews/sync") { c ->
            val unregistered = c.me.tasks.values.filter { it.str("status") == "awaiting_review" && it.get("_registered") == null }
            val batch = unregistered.take(50)
            batch.forEach { it.addProperty("_registered", now()) }
            ok(obj("registered_count" to batch.size, "has_more" to (unregistered.size > batch.size)))
        }
        on("POST", "v3/recording-sessions") { c -> recordingSession(c, reimport = false) }
        on("POST", "v3/recording-sessions/reimports") { c -> recordingSession(c, reimport = true) }
        on("POST", "v3/recording-sessions/reimports/confirm") { c -> recordingSession(c, reimport = true) }
        on("POST", "v3/recording-sessions/{session_id}/time-confirmation") { c ->
            val s = c.me.sessions[c.p("session_id")] ?: return@on fail(404, "recording/not-found", "No such recording session")
            c.json.num("meeting_time_ms")?.let { s.addProperty("meeting_time_ms", it.toLong()) }
            s.addProperty("time_quality", "confirmed")
            ok(s.deepCopy())
        }
        on("POST", "v3/device-files/status") { c -> fileStatus(c) }
        on("POST", "v3/recording-sessions/reimports/status") { c -> fileStatus(c) }
        on("POST", "v3/device-files/mark-uploaded") { c -> markUploaded(c) }
        on("POST", "v3/recording-sessions/reimports/mark-uploaded") { c -> markUploaded(c) }
        // Answered as the speech API answers (results[].alternatives[].transcript), from the Base64 audio it took.
        on("POST", "v3/speech/recognize") { c ->
            val config = c.json.objAt("config")
            val audio = runCatching { java.util.Base64.getDecoder().decode(c.json.objAt("audio").str("content") ?: "") }.getOrNull()
                ?: return@on fail(400, "speech/audio-invalid", "audio.content is not base64", "audio.content")
            val digest = MessageDigest.getInstance("MD5").digest(audio).joinToString("") { b -> "%02x".format(b) }
            val text = "Stand-in recognition of ${audio.size} bytes of ${config.str("encoding") ?: "audio"} audio, checksum $digest."
            json(200, obj("results" to if (audio.isEmpty()) JsonArray() else tree(listOf(obj("alternatives" to listOf(obj("transcript" to text, "confidence" to 1.0)),
                "language_code" to (config.str("language_code") ?: "auto")))), "request_id" to nextId()))
        }
        on("GET", "v3/recording-days/{date}") { c -> recordingDay(c) }
        on("POST", "v3/recording-days/{date}/retry") { c -> recordingDay(c) }
    }

    private fun recordingDay(c: Call): Reply {
        val date = runCatching { LocalDate.parse(c.p("date")) }.getOrNull() ?: return fail(400, "recording-day/date", "date must be YYYY-MM-DD", "date")
        val zone = runCatching { ZoneId.of(c.q("tz") ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))
        val source = c.q("recording_source")?.toIntOrNull() ?: 3
        val cards = c.me.cards.values.filter { it.str("_state") == "active" && it.str("type") == "transcript" }
            .filter { runCatching { Instant.parse(it.str("created_at")).atZone(zone).toLocalDate() == date }.getOrDefault(false) }
            .sortedBy { it.str("created_at") }
        val ready = cards.filter { it.objAt("payload").get("transcript_segments") != null }
        val limit = c.q("events_limit")?.toIntOrNull() ?: 50
        val from = c.q("events_cursor")?.toIntOrNull() ?: 0
        val slice = ready.drop(from).take(limit)
        val more = from + slice.size < ready.size
        val headline = if (ready.isEmpty()) null else "${ready.size} recordings on $date"
        val body = ready.joinToString("\n") { "- ${it.str("title")}: ${it.objAt("payload").objAt("info").str("summary") ?: ""}" }
        return ok(obj("date" to date.toString(), "time_zone" to zone.id, "language" to (c.header("X-Language") ?: "en"),
            "recording_source" to source, "last_received_at" to cards.lastOrNull()?.str("created_at"),
            "counts" to obj("received" to cards.size, "ready" to ready.size, "processing" to cards.size - ready.size, "failed" to 0, "no_content" to 0),
            "summary" to obj("status" to if (ready.isEmpty()) "empty" else "ready", "kind" to if (ready.size > 1) "full" else "light",
                "reason" to null, "headline" to headline, "body" to body.ifEmpty { null }, "generated_at" to now(),
                "source_card_ids" to ready.map { it.str("card_id") }, "can_retry" to true),
            "classification_fresh" to true, "key_events" to slice.map { cardView(c.me, it) }, "other_events" to JsonArray(),
            "other_total" to 0, "events_truncated" to more, "as_of" to now(),
            "events_page" to obj("snapshot" to now(), "limit" to limit, "next_cursor" to if (more) (from + slice.size).toString() else null, "has_more" to more)))
    }

    // ---- chat: messages, sessions, streams ---------------------------------------------------

    private fun event(ch: Channel, type: String, data: JsonObject) {
        ch.seq++
        ch.events += obj("event" to type, "seq" to ch.seq, "channel_id" to ch.id, "data" to data)
    }

    /** Stand-in assistant: answers from the question and what the account has stored. */
    private fun reply(a: Account, text: String, cardId: String?): String {
        val card = cardId?.let { a.cards[it] }
        val related = related(a, text)
        return buildString {
            append("You asked: \"").append(text.trim()).append("\".")
            if (card != null) append(" About \"").append(card.str("title")).append("\": ")
                .append(card.objAt("payload").objAt("info").str("summary") ?: "it has no summary yet.")
            append(" You have ").append(a.cards.values.count { it.str("_state") == "active" }).append(" cards")
            if (related.isNotEmpty()) append(", ").append(related.size).append(" of them mention these words: ")
                .append(related.take(3).joinToString(", ") { "\"${it.str("title")}\"" })
            append('.')
        }
    }

    /** The account's active cards whose content mentions a longer word of the question. */
    private fun related(a: Account, text: String): List<JsonObject> {
        val words = text.lowercase().split(Regex("\\W+")).filter { it.length > 3 }.toSet()
        return a.cards.values.filter { it.str("_state") == "active" }
            .filter { cc -> words.any { w -> cc.get("payload").toString().lowercase().contains(w) } }
    }

    private fun channelView(ch: Channel) = obj("channel_id" to ch.id, "title" to ch.title, "title_source" to "first_message",
        "created_at" to ch.createdAt, "last_message_at" to ch.lastMessageAt, "deleted_at" to ch.deletedAt,
        "expires_at" to ch.deletedAt?.let { Instant.parse(it).plus(TRASH_DAYS, ChronoUnit.DAYS).toString() },
        "remaining_days" to ch.deletedAt?.let { TRASH_DAYS.toInt() }, "message_count" to ch.messages.size)

    private fun sessionsPage(c: Call, list: List<Channel>): Reply {
        val all = list.sortedByDescending { it.lastMessageAt }.map { channelView(it) }
        val (slice, more, next) = page(all, c, 20)
        return ok(obj("sessions" to slice, "total" to all.size, "has_more" to more, "next_cursor" to next))
    }

    /**
     * The stand-in's rule for the cards that the assistant writes: a message that begins "Note:" or "Todo:" asks for a note
     * or a todo. Its first line or sentence is the title; the rest is the note's markdown (the title when nothing follows)
     * or the todo's content. The card is kept with the account's cards (the text as its `info.markdown`, as the note page
     * reads and edits it), the todo with its todos (the todo card's one item). Answers the card as the chat's
     * `card_created` event and its history carry it.
     */
    private fun chatCard(a: Account, text: String): JsonObject? {
        val ask = Regex("^\\s*(note|todo)\\s*:(.*)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(text) ?: return null
        val type = ask.groupValues[1].lowercase()
        val parts = ask.groupValues[2].trim().split(Regex("\\n|\\. "), limit = 2)
        val title = parts[0].trim().removeSuffix(".").takeIf { it.isNotEmpty() } ?: return null
        val rest = parts.getOrNull(1)?.trim().orEmpty()
        val t = now()
        val todo = if (type == "todo") obj("todo_id" to nextId(), "source" to "manual", "title" to title, "content" to rest, "completed" to false,
            "created_at" to t, "updated_at" to t).also { a.todos[it.str("todo_id")!!] = it } else null
        val markdown = if (todo == null) rest.ifEmpty { title } else rest
        val card = newCard(a, obj("type" to type, "title" to title, "payload" to obj("info" to obj("markdown" to markdown))))
        val items = todo?.let { listOf(obj("id" to it.str("todo_id"), "text" to title, "done" to false)) }
        return obj("card_id" to card.str("card_id"), "payload" to obj("title" to title, "markdown" to markdown, "items" to items),
            "user_id" to a.userId, "metadata" to obj("source" to "chat"), "card_type" to type, "title" to title)
    }

    private fun sendMessage(c: Call): Reply {
        val a = c.me
        val text = c.s("message") ?: return fail(400, "message/empty", "message is required", "message")
        if (text.isBlank()) return fail(400, "message/empty", "message is required", "message")
        val chId = c.s("channel_id")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val ch = a.channels.getOrPut(chId) { Channel(chId, null) }
        if (ch.title == null) ch.title = text.take(40)
        val clientId = c.s("client_message_id")
        val start = ch.seq
        val t = now()
        ch.messages += obj("message_id" to nextId(), "user_id" to a.userId, "message_index" to ch.messages.size, "sender" to "user",
            "role" to "user", "type" to "message", "message_type" to "message", "channel_id" to chId, "client_message_id" to clientId,
            "created_at" to t, "content" to obj("text" to text, "role" to "user"))
        val answer = reply(a, text, c.s("card_id"))
        val turn = ch.messages.size
        answer.chunked(24).forEach { part -> event(ch, "llm_token", obj("text" to part, "turn" to turn, "seq" to ch.seq + 1)) }
        val msgId = nextId()
        // The cards the answer draws on go with it as citations (the chat's related meetings).
        val citations = related(a, text).take(3).map { obj("card_id" to it.str("card_id"), "card_type" to it.str("type"),
            "title" to it.str("title"), "digest" to it.objAt("payload").objAt("info").str("digest"),
            "meeting_time" to it.objAt("payload").objAt("info").get("meeting_time"), "meeting_duration" to it.objAt("payload").objAt("info").get("meeting_duration")) }
        val card = chatCard(a, text)?.also { event(ch, "card_created", obj("card" to it, "created_by_capability" to "chat")) }
        event(ch, "message", obj("content" to answer, "citations" to citations, "turn" to turn, "message_id" to msgId, "message_type" to "message",
            "delivery_phase" to "final", "task_status" to "completed", "client_message_id" to clientId))
        event(ch, "done", obj("final_status" to "completed"))
        ch.messages += obj("message_id" to msgId, "user_id" to a.userId, "message_index" to ch.messages.size, "sender" to "assistant",
            "role" to "assistant", "type" to "message", "message_type" to "message", "channel_id" to chId, "created_at" to now(),
            "content" to obj("text" to answer, "role" to "assistant", "task_status" to "completed"))
        card?.let { ch.messages += obj("message_id" to nextId(), "user_id" to a.userId, "message_index" to ch.messages.size, "sender" to "assistant",
            "role" to "assistant", "type" to "card_" + it.str("card_type"), "message_type" to "card_" + it.str("card_type"), "channel_id" to chId,
            "created_at" to now(), "content" to obj("card" to it, "role" to "assistant")) }
        ch.lastMessageAt = now()
        synchronized(ch) { (ch as Object).notifyAll() }
        return ok(obj("channel_id" to chId, "inference_id" to msgId, "client_message_id" to clientId, "thread_id" to c.s("thread_id"),
            "request_id" to UUID.randomUUID().toString(), "start_seq" to start))
    }

    /** `GET /v3/stream/{channel_id}?after_seq=N`: the channel's events after N, then new ones as they come. */
    private fun stream(c: Call) {
        val token = c.header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { idTokens[it] }
        val a = token?.let { accountsById[it.userId] }
        val ex = c.ex!!
        if (a == null) { send(ex, fail(401, "auth/invalid-token", "Sign in again")); ex.close(); return }
        val chId = URLDecoder.decode(c.path.removePrefix("/v3/stream/"), "UTF-8")
        val ch = synchronized(lock) { a.channels.getOrPut(chId) { Channel(chId, null) } }
        var after = c.q("after_seq")?.toLongOrNull() ?: c.header("Last-Event-ID")?.toLongOrNull() ?: 0L
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        try {
            while (true) {
                val pending = synchronized(lock) { ch.events.filter { it.get("seq").asLong > after }.map { it.deepCopy() } }
                for (e in pending) {
                    val seq = e.get("seq").asLong
                    val type = e.remove("event").asString
                    out.write("id: $seq\nevent: $type\ndata: ${gson.toJson(e)}\n\n".toByteArray())
                    after = seq
                }
                out.flush()
                synchronized(ch) { if (ch.seq <= after) (ch as Object).wait(15_000) }
                if (synchronized(lock) { ch.events.none { it.get("seq").asLong > after } }) {
                    out.write(": keep-alive\n\n".toByteArray()); out.flush()
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            runCatching { ex.close() }
        }
    }

    init {
        on("POST", "v3/messages") { c -> sendMessage(c) }
        on("POST", "v3/messages/web-search") { c -> sendMessage(c) }
        on("GET", "v3/messages") { c ->
            val chId = c.q("channel_id") ?: return@on fail(400, "message/channel", "channel_id is required", "channel_id")
            val msgs = c.me.channels[chId]?.messages?.reversed() ?: emptyList()
            val (slice, more, next) = page(msgs, c, 10)
            ok(slice.map { it.deepCopy() }, "has_more" to more, "next_cursor" to next)
        }
        on("PUT", "v3/messages/{message_id}/feedback") { c -> messageFeedback(c, c.json) }
        on("DELETE", "v3/messages/{message_id}/feedback") { c -> messageFeedback(c, null) }
        on("GET", "v3/chat/sessions") { c ->
            val state = c.q("state") ?: "active"
            sessionsPage(c, c.me.channels.values.filter { it.state == state && it.messages.isNotEmpty() })
        }
        on("GET", "v3/chat/sessions/search") { c ->
            val q = c.q("q").orEmpty().lowercase()
            sessionsPage(c, c.me.channels.values.filter { ch -> ch.state == "active" && ((ch.title ?: "").lowercase().contains(q) || ch.messages.any { it.toString().lowercase().contains(q) }) })
        }
        on("PATCH", "v3/chat/sessions/{channel_id}") { c ->
            val ch = c.me.channels[c.p("channel_id")] ?: return@on fail(404, "chat/session-not-found", "No such chat")
            ch.title = c.s("title") ?: ch.title
            ok(obj("sessions" to listOf(channelView(ch)), "total" to 1))
        }
        on("POST", "v3/chat/sessions/{channel_id}/trash") { c ->
            val ch = c.me.channels[c.p("channel_id")] ?: return@on fail(404, "chat/session-not-found", "No such chat")
            ch.state = "trashed"; ch.deletedAt = now()
            ok(obj("sessions" to listOf(channelView(ch)), "total" to 1))
        }
        on("POST", "v3/chat/sessions/{channel_id}/restore") { c ->
            val ch = c.me.channels[c.p("channel_id")] ?: return@on fail(404, "chat/session-not-found", "No such chat")
            ch.state = "active"; ch.deletedAt = null
            ok(obj("sessions" to listOf(channelView(ch)), "total" to 1))
        }
        on("DELETE", "v3/chat/sessions/{channel_id}") { c ->
            val ch = c.me.channels.remove(c.p("channel_id")) ?: return@on fail(404, "chat/session-not-found", "No such chat")
            ok(obj("sessions" to listOf(channelView(ch)), "total" to 0))
        }
    }

    private fun messageFeedback(c: Call, body: JsonObject?): Reply {
        val id = c.p("message_id")
        val msg = c.me.channels.values.flatMap { it.messages }.firstOrNull { it.str("message_id") == id }
            ?: return fail(404, "message/not-found", "No such message")
        if (body == null) msg.remove("feedback")
        else msg.add("feedback", obj("rating" to body.str("rating"), "reason" to body.str("reason"), "updated_at" to now(), "message_id" to id))
        return ok(msg.get("feedback")?.deepCopy() ?: obj("message_id" to id, "updated_at" to now()))
    }

    // ---- todos -------------------------------------------------------------------------------

    init {
        on("POST", "v3/todos") { c ->
            val title = c.s("title")?.trim()
            if (title.isNullOrEmpty()) return@on fail(400, "todo/empty-title", "title is required", "title")
            val t = now()
            val meeting = c.s("meeting_id", "card_id")
            // A meeting's action item needs the meeting, transcribed.
            if (meeting != null) {
                val card = c.me.cards[meeting]?.takeIf { it.str("_state") == "active" } ?: return@on fail(404, "card/not-found", "No such meeting")
                if (card.objAt("payload").objAt("temp").num("meeting_task_status")?.toInt() != 2) return@on fail(409, "todo/meeting-not-ready", "The meeting is not ready")
            }
            val todo = obj("todo_id" to nextId(), "source" to if (meeting != null) "meeting" else "manual", "title" to title,
                "content" to (c.s("content") ?: ""), "completed" to false, "due_date" to c.s("due_date"), "created_at" to t, "updated_at" to t,
                "parent" to meeting?.let { obj("type" to "meeting", "id" to it) }, "assignee" to c.s("assignee"), "priority" to c.s("priority"))
            c.me.todos[todo.str("todo_id")!!] = todo
            ok(todo.deepCopy())
        }
        on("GET", "v3/todos") { c ->
            val completed = c.q("completed")?.toBoolean()
            val list = c.me.todos.values.reversed()
                .filter { completed == null || it.get("completed").asBoolean == completed }
                .filter { c.q("source") == null || it.str("source") == c.q("source") }
                .filter { c.q("meeting_id") == null || it.get("parent")?.asJsonObject?.str("id") == c.q("meeting_id") }
            val (slice, more, next) = page(list, c, 50)
            ok(slice.map { it.deepCopy() }, "has_more" to more, "next_cursor" to next)
        }
        on("PATCH", "v3/todos/{todo_id}") { c ->
            val todo = c.me.todos[c.p("todo_id")] ?: return@on fail(404, "todo/not-found", "No such todo")
            listOf("title", "content", "due_date", "priority", "assignee").forEach { k -> if (c.json.has(k)) todo.add(k, c.json.get(k).deepCopy()) }
            c.json.get("completed")?.let { v ->
                todo.addProperty("completed", v.asBoolean)
                if (v.asBoolean) todo.addProperty("completed_at", now()) else todo.remove("completed_at")
            }
            todo.addProperty("updated_at", now())
            ok(todo.deepCopy())
        }
        on("DELETE", "v3/todos/{todo_id}") { c ->
            val removed = c.me.todos.remove(c.p("todo_id")) ?: return@on fail(404, "todo/not-found", "No such todo")
            ok(obj("todo_id" to removed.str("todo_id"), "deleted" to true))
        }
    }

    // ---- memory: about you, contacts (speakers), facts, voiceprints --------------------------

    /** Contacts are the named speakers of the account's recordings (names set through the speakers call). */
    private fun contacts(a: Account): List<JsonObject> {
        val byName = LinkedHashMap<String, MutableList<JsonObject>>()
        a.cards.values.filter { it.str("_state") == "active" }.forEach { card ->
            card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { s ->
                s.asJsonObject.str("speaker_name")?.let { byName.getOrPut(it) { ArrayList() }.add(card) }
            }
        }
        return byName.map { (name, cards) ->
            val meetings = cards.distinctBy { it.str("card_id") }
            val id = "c-" + Integer.toHexString(name.hashCode())
            obj("card_id" to id, "title" to name, "created_at" to meetings.minOf { it.str("created_at")!! },
                "updated_at" to meetings.maxOf { it.str("updated_at")!! },
                "memory_removed" to (a.docs["contact-hidden:$id"]?.asBoolean ?: false),
                "payload" to obj("info" to obj("names" to listOf(name), "is_self" to (a.aboutYou?.get("names")?.toString()?.contains("\"$name\"") == true),
                    "summary" to "$name speaks in ${meetings.size} of your recordings.", "total_facts" to meetings.size,
                    "last_interaction" to meetings.maxOf { it.str("created_at")!! })),
                "related_meetings" to meetings.map { m ->
                    val info = m.objAt("payload").objAt("info")
                    obj("card_id" to m.str("card_id"), "card_type" to m.str("type"), "title" to m.str("title"), "digest" to info.str("digest"),
                        "meeting_time" to info.get("meeting_time")?.toString(), "meeting_duration" to info.num("meeting_duration")?.toLong())
                })
        }
    }

    /** Facts are the summaries of the account's recordings, tied to the speakers named in them. */
    private fun facts(a: Account): List<JsonObject> = a.cards.values.filter { it.str("_state") == "active" }.mapNotNull { card ->
        val info = card.objAt("payload").objAt("info")
        val summary = info.str("summary") ?: return@mapNotNull null
        val people = card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.asJsonObject.str("speaker_name") }?.distinct() ?: emptyList()
        obj("fact_id" to "f-" + card.str("card_id"), "fact" to summary, "person" to people.firstOrNull(), "occurred_at" to card.str("created_at"),
            "created_at" to card.str("created_at"), "updated_at" to card.str("updated_at"),
            "source_meeting" to obj("card_id" to card.str("card_id"), "title" to card.str("title"), "meeting_time" to info.get("meeting_time")?.toString()),
            "related_contacts" to people.map { obj("contact_id" to "c-" + Integer.toHexString(it.hashCode()), "name" to it) })
    }

    init {
        on("GET", "v3/about-you") { c -> ok(c.me.aboutYou?.deepCopy() ?: obj("email" to c.me.email)) }
        on("PUT", "v3/about-you") { c ->
            val a = c.me
            val cur = a.aboutYou ?: obj("contact_id" to "self-" + a.userId, "email" to a.email)
            merge(cur, c.json)
            cur.addProperty("updated_at", now())
            if (cur.str("profile_status") == null) cur.addProperty("profile_status", "ready")
            a.aboutYou = cur
            ok(cur.deepCopy())
        }
        on("POST", "v3/about-you/draft") { c ->
            val intro = c.s("intro_text")?.trim()
            if (intro.isNullOrEmpty()) return@on fail(400, "about-you/intro-required", "intro_text is required", "intro_text")
            val role = c.s("professional_role")
            ok(obj("draft" to (if (role != null) "$role. " else "") + intro.replaceFirstChar { it.uppercase() }.trimEnd('.') + "."))
        }
        on("GET", "v3/contacts") { c ->
            val removed = c.q("memory_state") == "removed"
            val list = contacts(c.me).filter { c.q("exclude_self") != "true" || it.objAt("payload").objAt("info").get("is_self")?.asBoolean != true }
                .filter { it.get("memory_removed").asBoolean == removed }
            val (slice, more, next) = page(list, c, 50)
            json(200, obj("success" to true, "data" to slice, "has_more" to more, "next_cursor" to next))
        }
        on("GET", "v3/contacts/{contactId}/details") { c ->
            val contact = contacts(c.me).firstOrNull { it.str("card_id") == c.p("contactId") } ?: return@on fail(404, "contact/not-found", "No such contact")
            ok(obj("contact" to contact))
        }
        on("PATCH", "v3/contacts/{contactId}/memory-visibility") { c ->
            val contact = contacts(c.me).firstOrNull { it.str("card_id") == c.p("contactId") } ?: return@on fail(404, "contact/not-found", "No such contact")
            val removed = c.json.get("removed")?.asBoolean ?: return@on fail(400, "validation/removed", "removed is required", "removed")
            c.me.docs["contact-hidden:${contact.str("card_id")}"] = tree(removed)
            ok(obj("contact_id" to contact.str("card_id"), "removed" to removed))
        }
        on("GET", "v3/facts") { c ->
            val person = c.q("person_id")
            val list = facts(c.me).filter { f -> person == null || f.get("related_contacts").asJsonArray.any { it.asJsonObject.str("contact_id") == person } }
            val (slice, more, next) = page(list, c, 50)
            json(200, obj("success" to true, "data" to slice, "has_more" to more, "next_cursor" to next))
        }
        on("GET", "v3/facts/{factId}") { c ->
            ok(facts(c.me).firstOrNull { it.str("fact_id") == c.p("factId") } ?: return@on fail(404, "fact/not-found", "No such fact"))
        }
        on("GET", "v3/voiceprints") { c ->
            val self = c.me.docs["voiceprint-self"]?.asJsonObject
            val entry = self?.let {
                obj("contact_card_id" to "self-" + c.me.userId, "name" to c.me.aboutYou?.get("names")?.takeIf { n -> n.isJsonArray }?.asJsonArray?.firstOrNull()?.asString,
                    "reading" to obj("audio_available" to (c.me.docs["voiceprint-audio"] != null), "enrolled_at" to it.str("enrolled_at"),
                        "segment_count" to it.get("segment_count"), "source_card_count" to 0),
                    "learning_authorized" to true)
            }
            ok(obj("self" to entry, "contacts" to JsonArray(), "candidates" to JsonArray()))
        }
        on("POST", "v3/voiceprints/self") { c ->
            val key = c.s("object_key") ?: return@on fail(400, "voiceprint/object-key", "object_key is required", "object_key")
            val bytes = objects[key] ?: return@on fail(409, "voiceprint/audio-missing", "The audio has not been uploaded", "object_key")
            c.me.docs["voiceprint-audio"] = obj("object_key" to key, "uploaded_at" to now())
            enroll(c.me, "reading", bytes.size.toLong())
        }
        on("POST", "v3/voiceprints/self/audio") { c ->
            val data = c.s("audio_data") ?: return@on fail(400, "voiceprint/audio-required", "audio_data is required", "audio_data")
            val bytes = runCatching { java.util.Base64.getDecoder().decode(data) }.getOrNull() ?: return@on fail(400, "voiceprint/audio-invalid", "audio_data is not base64", "audio_data")
            val key = objectKey(c.me, "voiceprint.wav")
            objects[key] = bytes
            c.me.docs["voiceprint-audio"] = obj("object_key" to key, "uploaded_at" to now())
            enroll(c.me, "reading", bytes.size.toLong())
        }
        on("GET", "v3/voiceprints/self/audio") { c ->
            val audio = c.me.docs["voiceprint-audio"]?.asJsonObject ?: return@on fail(404, "voiceprint/not-found", "No voiceprint audio")
            ok(obj("url" to "$ossTlsOrigin/$BUCKET/${audio.str("object_key")}"))
        }
        on("DELETE", "v3/voiceprints/{contactCardId}") { c ->
            val removed = if (c.p("contactCardId") == "self-" + c.me.userId) c.me.docs.remove("voiceprint-self") else null
            c.me.docs.remove("voiceprint-audio")
            ok(obj("status" to "deleted", "deleted" to if (removed != null) 1 else 0))
        }
        on("GET", "v3/voiceprints/settings") { c -> ok(c.me.docs["voiceprint-settings"]?.copy() ?: obj("recognize_self_enabled" to false, "recognize_contacts_enabled" to false)) }
        on("PATCH", "v3/voiceprints/settings") { c ->
            val s = c.me.docs["voiceprint-settings"]?.asJsonObject ?: obj("recognize_self_enabled" to false, "recognize_contacts_enabled" to false)
            merge(s, c.json)
            if (c.json.get("recognize_contacts_enabled")?.asBoolean == true && s.str("contacts_consent_at") == null) s.addProperty("contacts_consent_at", now())
            c.me.docs["voiceprint-settings"] = s
            ok(s.deepCopy())
        }
        on("GET", "v3/voiceprints/recordings/{cardId}") { c ->
            if (c.me.cards[c.p("cardId")] == null) return@on fail(404, "card/not-found", "No such card")
            ok(c.me.docs["learning-pause:${c.p("cardId")}"]?.copy() ?: obj("learning_paused" to false))
        }
        on("PATCH", "v3/voiceprints/recordings/{cardId}") { c ->
            if (c.me.cards[c.p("cardId")] == null) return@on fail(404, "card/not-found", "No such card")
            val paused = c.json.get("learning_paused")?.asBoolean ?: false
            val v = obj("learning_paused" to paused, "paused_at" to if (paused) now() else null)
            c.me.docs["learning-pause:${c.p("cardId")}"] = v
            ok(v.deepCopy())
        }
    }

    /** Stand-in enrolment: the voiceprint is "learned" from the audio's length (16 kB ≈ 1 s). */
    private fun enroll(a: Account, origin: String, size: Long): Reply {
        val ms = size * 1000 / 16000
        val segments = (ms / 3000).toInt().coerceAtLeast(1)
        a.docs["voiceprint-self"] = obj("status" to "enrolled", "origin" to origin, "enrolled_at" to now(), "segment_count" to segments, "duration_ms" to ms)
        return ok(obj("status" to "enrolled", "origin" to origin, "segment_count" to segments, "duration_ms" to ms, "deleted" to 0))
    }

    // ---- component analysis ------------------------------------------------------------------

    /** A saved template as the app reads it; its component is "custom:<template_id>". */
    private fun templateView(t: JsonObject) = obj("template_id" to t.str("template_id"), "component_key" to "custom:" + t.str("template_id"),
        "title" to t.str("title"), "prompt_content" to t.str("prompt_content"), "created_at" to t.str("created_at"))

    private fun templateList(a: Account) = obj("templates" to a.templates.values.map { templateView(it) })

    /**
     * Stand-in analysis of one component: its prompt (sent, or the saved template's) over the transcript lines, one row a line.
     * A custom component whose prompt cannot be found fails.
     */
    private fun componentResult(a: Account, key: String, spec: JsonObject?, segs: List<JsonObject>): JsonObject {
        val template = (spec?.str("template_id") ?: key.takeIf { it.startsWith("custom:") }?.removePrefix("custom:"))?.let { a.templates[it] }
        val prompt = spec?.str("prompt_content") ?: template?.str("prompt_content")
        val title = spec?.str("title") ?: template?.str("title") ?: key.replace('_', ' ').replaceFirstChar { it.uppercase() }
        if (key.startsWith("custom:") && prompt == null) return obj("component" to key, "title" to title, "status" to "failed",
            "error" to obj("code" to "analysis/template-not-found", "message" to "No prompt for $key"))
        val fields = segs.map { s -> obj("label" to (s.str("speaker_name") ?: "Speaker ${s.str("speaker")}"), "value" to s.str("content"), "value_type" to "text") }
        return obj("component" to key, "title" to title, "status" to "completed", "version" to "1", "display_title" to title,
            "display_items" to listOf(obj("title" to (prompt ?: title), "fields" to fields)))
    }

    init {
        on("GET", "v3/component-analysis/templates") { c -> ok(templateList(c.me)) }
        on("POST", "v3/component-analysis/templates") { c ->
            val title = c.s("title")?.trim()
            val prompt = c.s("prompt_content")?.trim()
            if (title.isNullOrEmpty()) return@on fail(400, "template/title-required", "title is required", "title")
            if (prompt.isNullOrEmpty()) return@on fail(400, "template/prompt-required", "prompt_content is required", "prompt_content")
            val t = obj("template_id" to nextId(), "title" to title, "prompt_content" to prompt, "created_at" to now())
            c.me.templates[t.str("template_id")!!] = t
            ok(templateList(c.me).apply { add("template", templateView(t)) })
        }
        on("DELETE", "v3/component-analysis/templates/{template_id}") { c ->
            c.me.templates.remove(c.p("template_id")) ?: return@on fail(404, "template/not-found", "No such template")
            ok(templateList(c.me))
        }
        on("POST", "v3/raw-transcripts/{raw_transcript_id}/component-analyses") { c ->
            val rt = c.p("raw_transcript_id")
            val card = c.me.cards.values.firstOrNull { it.objAt("_raw").str("raw_transcript_id") == rt }
                ?: return@on fail(404, "transcript/not-found", "No such transcript")
            val keys = c.json.get("components")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
            if (keys.isEmpty()) return@on fail(400, "analysis/components-required", "components is required", "components")
            val specs = c.json.get("custom_analyses")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }?.associateBy { it.str("key") }.orEmpty()
            val segs = card.objAt("payload").get("transcript_segments")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
            val results = JsonObject()
            keys.forEach { key -> results.add(key, componentResult(c.me, key, specs[key], segs)) }
            val states = results.entrySet().map { it.value.asJsonObject.str("status") }
            val a = obj("analysis_id" to nextId(), "raw_transcript_id" to rt, "card_id" to card.str("card_id"),
                "status" to when { states.all { it == "failed" } -> "failed"; states.any { it == "failed" } -> "partial_success"; else -> "completed" },
                "requested_components" to keys, "results" to results, "created_at" to now(), "completed_at" to now())
            c.me.analyses[a.str("analysis_id")!!] = a
            ok(a.deepCopy())
        }
        on("GET", "v3/raw-transcripts/{raw_transcript_id}/component-analyses/latest") { c ->
            // The newest run, with each component's latest result over all runs; nothing yet is a success without data.
            val runs = c.me.analyses.values.filter { it.str("raw_transcript_id") == c.p("raw_transcript_id") }.sortedBy { it.str("analysis_id")!!.toLong() }
            val latest = runs.lastOrNull()?.deepCopy() ?: return@on ok(null)
            val byComponent = JsonObject()
            runs.forEach { run -> run.objAt("results").entrySet().forEach { (k, v) -> byComponent.add(k, v.deepCopy()) } }
            latest.add("latest_results_by_component", byComponent)
            ok(latest)
        }
        on("GET", "v3/component-analyses/{analysis_id}") { c ->
            ok(c.me.analyses[c.p("analysis_id")]?.deepCopy() ?: return@on fail(404, "analysis/not-found", "No such analysis"))
        }
    }

    // ---- devices -------------------------------------------------------------------------------

    private fun deviceList(a: Account) = obj("device_list" to a.devices.values.map { d -> d.deepCopy().apply { remove("_bound_at") } },
        "resume_device_id" to a.docs["resume-device"]?.asInt)

    init {
        on("GET", "v3/devices") { c -> ok(deviceList(c.me)) }
        on("GET", "v3/devices/key") { c ->
            val key = c.me.docs.getOrPut("device-key") { tree(secret(8)) }.asString
            ok(obj("device_key" to key))
        }
        on("POST", "v3/devices/binding-status") { c ->
            val names = c.json.get("device_names")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
            ok(obj("statuses" to names.map { name ->
                val owner = accountsById.values.firstOrNull { a -> a.devices.values.any { it.str("device_name") == name } }
                obj("device_name" to name, "bound_by_self" to (owner === c.me), "bound_by_other" to (owner != null && owner !== c.me))
            }))
        }
        on("POST", "v3/devices/bind") { c ->
            val mac = c.s("device_mac") ?: return@on fail(400, "device/mac-required", "device_mac is required", "device_mac")
            val owner = accountsById.values.firstOrNull { it.devices.containsKey(mac) }
            if (owner != null && owner !== c.me) return@on fail(409, "device/bound-by-other", "This recorder belongs to another account")
            val created = !c.me.devices.containsKey(mac)
            val d = c.me.devices.getOrPut(mac) { obj("device_id" to nextId().toInt(), "device_mac" to mac) }
            listOf("device_type", "device_name", "device_key", "device_battery", "device_firmware_ver", "device_wifi_ver")
                .forEach { k -> c.json.get(k)?.let { d.add(k, it.deepCopy()) } }
            if (d.get("device_type") == null) d.addProperty("device_type", 1)
            if (d.str("device_name") == null) d.addProperty("device_name", "Recorder ${mac.takeLast(5)}")
            // The server knows a card's model (a Pro advertises as "Hera_Pro_..."); other types report none.
            if (d.num("device_type")?.toInt() == 1) d.addProperty("model", if (d.str("device_name")!!.startsWith("Hera_Pro_", true)) "hera_card_pro" else "hera_card")
            ok(obj("device_id" to d.get("device_id"), "idempotent" to !created, "created" to created))
        }
        on("POST", "v3/devices/unbind") { c ->
            val mac = c.s("device_mac")
            val d = c.me.devices.remove(mac)
            ok(obj("device_id" to (d?.get("device_id") ?: c.json.get("device_id")), "unbound" to (d != null), "already_unbound" to (d == null)))
        }
        on("POST", "v3/devices/update") { c ->
            val d = c.me.devices[c.s("device_mac")] ?: return@on fail(404, "device/not-found", "No such device")
            listOf("device_type", "device_battery", "device_firmware_ver", "device_wifi_ver").forEach { k -> c.json.get(k)?.let { d.add(k, it.deepCopy()) } }
            ok(d.deepCopy())
        }
        on("PUT", "v3/devices/resume-device") { c ->
            c.json.get("device_id")?.let { c.me.docs["resume-device"] = it.deepCopy() }
            ok(obj("resume_device_id" to c.me.docs["resume-device"]))
        }
        listOf("v3/devices/import-settings", "v3/devices/import-settings/migrate", "v3/devices/automatic-import").forEach { p ->
            on("PUT", p) { c ->
                val ids = c.json.get("device_id")?.let { listOf(it.asInt) } ?: c.me.devices.values.mapNotNull { it.num("device_id")?.toInt() }
                c.me.devices.values.filter { it.num("device_id")?.toInt() in ids }.forEach { d ->
                    listOf("automatic_import_enabled", "import_processing", "delete_after_import", "enabled").forEach { k ->
                        c.json.get(k)?.let { d.add(if (k == "enabled") "automatic_import_enabled" else k, it.deepCopy()) }
                    }
                }
                ok(deviceList(c.me))
            }
        }
        on("POST", "v3/devices/{device_id}/clock-syncs") { c ->
            val id = c.p("device_id").toIntOrNull()
            c.me.devices.values.firstOrNull { it.num("device_id")?.toInt() == id } ?: return@on fail(404, "device/not-found", "No such device")
            clockSyncsReceived += c.json.deepCopy().apply { addProperty("device_id", id) }
            ok(obj("accepted" to true, "clock_sync_id" to c.s("clock_sync_id"), "device_id" to id, "result" to c.s("result")))
        }
        on("POST", "v3/devices/connection-hint") { c ->
            val mac = c.s("device_mac")
            val other = accountsById.values.firstOrNull { it !== c.me && it.devices.containsKey(mac) }
            ok(obj("other_phone" to (other != null)))
        }
    }

    // ---- EMAS APM gateway (diagnostic reports, gzip bodies) -------------------------------------

    private val apmReports = ConcurrentHashMap<String, AtomicLong>()

    private fun apmReport(c: Call): Reply {
        if (c.method != "POST") return fail(405, "apm/method", "POST only")
        val n = apmReports.getOrPut(c.path) { AtomicLong() }.incrementAndGet()
        println("[backend stand-in] APM report #$n to ${c.path}: ${c.body.size} bytes (app key ${c.header("x-apm-app-key")})")
        return json(200, obj("success" to true, "path" to c.path, "received" to n))
    }

    // ---- OSS (path style: /{bucket}/{object key}) ---------------------------------------------

    private fun xml(status: Int, body: String) =
        Reply(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$body").toByteArray(), "application/xml")

    private fun ossError(status: Int, code: String, message: String, key: String) =
        xml(status, "<Error><Code>$code</Code><Message>$message</Message><RequestId>${secret(12)}</RequestId><HostId>127.0.0.1</HostId><Key>$key</Key></Error>")

    private fun etag(bytes: ByteArray) = "\"" + MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) } + "\""

    private fun oss(c: Call): Reply {
        if (c.path != "/$BUCKET" && !c.path.startsWith("/$BUCKET/")) return ossError(404, "NoSuchBucket", "The specified bucket does not exist.", c.path)
        val key = URLDecoder.decode(c.path.removePrefix("/$BUCKET").trimStart('/'), "UTF-8")
        // Signed SDK calls carry "OSS <AccessKeyId>:<signature>" with an access key the STS call gave
        // out; presigned upload_url PUTs carry none.
        val auth = c.header("Authorization")
        // A call with no Authorization header passes here without any check, including a presigned
        // URL's query parameters; Aliyun OSS verifies a presigned URL's signature and refuses the
        // URL once its Expires time has passed.
        if (auth != null) {
            val ak = auth.removePrefix("OSS ").substringBefore(':')
            // This stub checks only the access key id, and a key stays good for the whole run. It
            // never checks the signature, the x-oss-security-token, the STS expiration or the
            // request's Date. Aliyun OSS verifies each of these and answers, for example,
            // SignatureDoesNotMatch or RequestTimeTooSkewed.
            if (!stsKeys.containsKey(ak)) return ossError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", key)
        }
        val uploadId = c.q("uploadId")
        return when {
            c.method == "POST" && c.query.containsKey("uploads") -> {
                val id = UUID.randomUUID().toString().replace("-", "").uppercase()
                multipart[id] = Upload(key)
                xml(200, "<InitiateMultipartUploadResult><Bucket>$BUCKET</Bucket><Key>${esc(key)}</Key><UploadId>$id</UploadId></InitiateMultipartUploadResult>")
            }
            c.method == "PUT" && uploadId != null -> {
                val up = multipart[uploadId] ?: return ossError(404, "NoSuchUpload", "The specified upload does not exist.", key)
                // This stub takes any whole number as a part number, zero and negatives too;
                // Aliyun OSS accepts only 1 to 10000 and answers InvalidArgument otherwise.
                val n = c.q("partNumber")?.toIntOrNull() ?: return ossError(400, "InvalidArgument", "partNumber is required", key)
                ossPartUploads += n
                if (n > 1) ossStall?.await(30, java.util.concurrent.TimeUnit.SECONDS)
                synchronized(up) { up.parts[n] = c.body }
                Reply(200, ByteArray(0), "", mapOf("ETag" to etag(c.body), "x-oss-hash-crc64ecma" to java.lang.Long.toUnsignedString(crc64(c.body))))
            }
            c.method == "GET" && uploadId != null -> {
                val up = multipart[uploadId] ?: return ossError(404, "NoSuchUpload", "The specified upload does not exist.", key)
                val parts = synchronized(up) { up.parts.entries.joinToString("") { (n, b) ->
                    "<Part><PartNumber>$n</PartNumber><LastModified>${now()}</LastModified><ETag>${etag(b)}</ETag><Size>${b.size}</Size></Part>" } }
                // ListParts here always lists every part in one answer and ignores max-parts and
                // part-number-marker. It also gives the count of parts as NextPartNumberMarker.
                // Aliyun OSS pages the list (at most 1000 parts by default), honours those
                // parameters and gives the last listed part's number as the marker.
                xml(200, "<ListPartsResult><Bucket>$BUCKET</Bucket><Key>${esc(key)}</Key><UploadId>$uploadId</UploadId>" +
                    "<PartNumberMarker>0</PartNumberMarker><NextPartNumberMarker>${up.parts.size}</NextPartNumberMarker><MaxParts>1000</MaxParts>" +
                    "<IsTruncated>false</IsTruncated>$parts</ListPartsResult>")
            }
            c.method == "POST" && uploadId != null -> {
                val up = multipart.remove(uploadId) ?: return ossError(404, "NoSuchUpload", "The specified upload does not exist.", key)
                // Completion here checks only that each named part was uploaded, and joins the
                // parts in the order the body names them, repeats included. Aliyun OSS also
                // requires each part's ETag to match what was uploaded (InvalidPart), the part
                // numbers to ascend (InvalidPartOrder) and every part but the last to be at least
                // 100 KB (EntityTooSmall).
                val wanted = Regex("<PartNumber>(\\d+)</PartNumber>").findAll(String(c.body)).map { it.groupValues[1].toInt() }.toList()
                val missing = wanted.firstOrNull { it !in up.parts }
                if (missing != null) { multipart[uploadId] = up; return ossError(400, "InvalidPart", "Part $missing was not uploaded.", key) }
                val whole = java.io.ByteArrayOutputStream().apply { (wanted.ifEmpty { up.parts.keys.toList() }).forEach { write(up.parts.getValue(it)) } }.toByteArray()
                objects[key] = whole
                println("[backend stand-in] OSS object $key: ${whole.size} bytes in ${up.parts.size} parts")
                // The ETag here is the MD5 of the joined bytes, as for a single PUT; Aliyun OSS
                // gives an object made by multipart upload an ETag that is not the MD5 of its
                // content.
                xml(200, "<CompleteMultipartUploadResult><Location>$ossOrigin/$BUCKET/${esc(key)}</Location><Bucket>$BUCKET</Bucket>" +
                    "<Key>${esc(key)}</Key><ETag>${etag(whole)}</ETag></CompleteMultipartUploadResult>").let {
                    Reply(it.status, it.body, it.type, mapOf("x-oss-hash-crc64ecma" to java.lang.Long.toUnsignedString(crc64(whole))))
                }
            }
            // Aborting an upload id that does not exist answers 204 in this stub, unlike Aliyun
            // OSS, which answers 404 NoSuchUpload.
            c.method == "DELETE" && uploadId != null -> { multipart.remove(uploadId); Reply(204, ByteArray(0), "") }
            c.method == "PUT" -> {
                // This stub stores only the body and ignores the request's Content-Type,
                // x-oss-meta-* headers and Content-MD5. Aliyun OSS keeps the first two with the
                // object and refuses a body that does not match its Content-MD5 (InvalidDigest).
                objects[key] = c.body
                println("[backend stand-in] OSS object $key: ${c.body.size} bytes")
                Reply(200, ByteArray(0), "", mapOf("ETag" to etag(c.body), "x-oss-hash-crc64ecma" to java.lang.Long.toUnsignedString(crc64(c.body))))
            }
            c.method == "GET" || c.method == "HEAD" -> {
                val b = objects[key] ?: return ossError(404, "NoSuchKey", "The specified key does not exist.", key)
                // A read here always gives the whole object as application/octet-stream, with the
                // current time as Last-Modified. Aliyun OSS gives the stored Content-Type and the
                // time the object was written, and answers a Range header with 206 and only the
                // bytes asked for.
                Reply(200, if (c.method == "HEAD") ByteArray(0) else b, "application/octet-stream",
                    mapOf("ETag" to etag(b), "x-oss-hash-crc64ecma" to java.lang.Long.toUnsignedString(crc64(b)),
                        "Last-Modified" to java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(ZoneId.of("GMT"))),
                        "Content-Length" to b.size.toString()))
            }
            c.method == "DELETE" -> { objects.remove(key); Reply(204, ByteArray(0), "") }
            else -> ossError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key)
        }
    }

    private val ossPool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in-oss").apply { isDaemon = true } }

    private fun ossAccept(ss: ServerSocket) {
        while (!ss.isClosed) {
            val sock = try { ss.accept() } catch (_: IOException) { return }
            ossPool.execute { runCatching { ossConnection(sock) }; runCatching { sock.close() } }
        }
    }

    /** HTTP/1.1 with keep-alive, Content-Length or chunked request bodies; answers spelled as OSS spells them. */
    private fun ossConnection(sock: Socket) {
        val input = java.io.BufferedInputStream(sock.getInputStream())
        val out = java.io.BufferedOutputStream(sock.getOutputStream())
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) continue
            val (method, target) = line.split(' ').let { it[0].uppercase() to it[1] }
            val headers = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            while (true) {
                val h = readLine(input) ?: return
                if (h.isEmpty()) break
                val i = h.indexOf(':')
                if (i > 0) headers[h.substring(0, i).trim()] = h.substring(i + 1).trim()
            }
            if (headers["Expect"].equals("100-continue", ignoreCase = true)) { out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()); out.flush() }
            val body = when {
                headers["Transfer-Encoding"]?.contains("chunked", ignoreCase = true) == true -> readChunked(input)
                else -> readN(input, headers["Content-Length"]?.toIntOrNull() ?: 0)
            }
            val uri = URI(target)
            val reply = try {
                oss(Call(null, method, uri.rawPath, parseQuery(uri.rawQuery), body) { headers[it] })
            } catch (t: Throwable) {
                ossError(500, "InternalError", t.toString(), uri.rawPath)
            }
            val head = StringBuilder("HTTP/1.1 ${reply.status} ${REASONS[reply.status] ?: "Status"}\r\n")
            head.append("Server: AliyunOSS\r\n")
            head.append("Date: ").append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(ZoneId.of("GMT")))).append("\r\n")
            head.append("x-oss-request-id: ").append(secret(12)).append("\r\n")
            if (reply.type.isNotEmpty()) head.append("Content-Type: ").append(reply.type).append("\r\n")
            reply.headers.forEach { (k, v) -> if (k != "Content-Length") head.append(k).append(": ").append(v).append("\r\n") }
            head.append("Content-Length: ").append(reply.headers["Content-Length"] ?: reply.body.size.toString()).append("\r\n\r\n")
            out.write(head.toString().toByteArray())
            if (method != "HEAD") out.write(reply.body)
            out.flush()
            if (headers["Connection"].equals("close", ignoreCase = true)) return
        }
    }

    private val REASONS = mapOf(200 to "OK", 204 to "No Content", 400 to "Bad Request", 403 to "Forbidden", 404 to "Not Found",
        405 to "Method Not Allowed", 500 to "Internal Server Error")

    private fun readLine(input: java.io.InputStream): String? {
        val buf = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString(Charsets.ISO_8859_1)
            if (b == '\n'.code) return buf.toString(Charsets.ISO_8859_1).trimEnd('\r')
            buf.write(b)
        }
    }

    private fun readN(input: java.io.InputStream, n: Int): ByteArray {
        val b = ByteArray(n)
        var off = 0
        while (off < n) { val r = input.read(b, off, n - off); if (r < 0) throw IOException("body cut short"); off += r }
        return b
    }

    private fun readChunked(input: java.io.InputStream): ByteArray {
        val all = java.io.ByteArrayOutputStream()
        while (true) {
            val size = readLine(input)?.substringBefore(';')?.trim()?.toInt(16) ?: throw IOException("bad chunk")
            if (size == 0) { while (readLine(input)?.isNotEmpty() == true) { }; return all.toByteArray() }
            all.write(readN(input, size)); readLine(input)
        }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** CRC-64/ECMA-182 as OSS computes it (reflected, all-ones init and final xor). */
    private val CRC_TABLE = LongArray(256) { n ->
        var c = n.toLong()
        repeat(8) { c = if (c and 1L != 0L) (c ushr 1) xor -0x3693a86a2878f0beL else c ushr 1 }
        c
    }

    private fun crc64(bytes: ByteArray): Long {
        var crc = -1L
        for (b in bytes) crc = CRC_TABLE[((crc xor b.toLong()) and 0xff).toInt()] xor (crc ushr 8)
        return crc.inv()
    }

    /**
     * Every endpoint the app's Retrofit interfaces declare, then the recorder-device paths that
     * ProLiveClient and the device screens call with OkHttp directly; those without a handler above
     * use [document].
     */
    private const val ROUTE_TABLE = """
        GET v3/devices/{device_id}/agent-keyed-live-consent
        POST v3/devices/{device_id}/agent-keyed-live-consent
        PUT v3/devices/{device_id}/agent-keyed-live-consent
        DELETE v3/devices/{device_id}/agent-keyed-live-consent
        GET v3/devices/{device_id}/agent-live-lease
        POST v3/devices/{device_id}/agent-live-lease
        PUT v3/devices/{device_id}/agent-live-lease
        DELETE v3/devices/{device_id}/agent-live-lease
        GET v3/devices/{device_id}/voice-manus-key
        POST v3/devices/{device_id}/voice-manus-key
        PUT v3/devices/{device_id}/voice-manus-key
        DELETE v3/devices/{device_id}/voice-manus-key
        GET v3/devices/{device_id}/voice-web-search
        POST v3/devices/{device_id}/voice-web-search
        PUT v3/devices/{device_id}/voice-web-search
        DELETE v3/devices/{device_id}/voice-web-search
        GET v3/devices/{device_id}/demo-ingress/config
        POST v3/devices/{device_id}/demo-ingress/config
        PUT v3/devices/{device_id}/demo-ingress/config
        DELETE v3/devices/{device_id}/demo-ingress/config
        GET v3/devices/{device_id}/live-sessions
        POST v3/devices/{device_id}/live-sessions
        PUT v3/devices/{device_id}/live-sessions
        DELETE v3/devices/{device_id}/live-sessions
        GET v3/devices/{device_id}/cellular/trial-receipt
        POST v3/devices/{device_id}/cellular/trial-receipt
        PUT v3/devices/{device_id}/cellular/trial-receipt
        DELETE v3/devices/{device_id}/cellular/trial-receipt
        GET v3/devices/{device_id}/demo-ingress/local-only-files/check
        POST v3/devices/{device_id}/demo-ingress/local-only-files/check
        PUT v3/devices/{device_id}/demo-ingress/local-only-files/check
        DELETE v3/devices/{device_id}/demo-ingress/local-only-files/check
        GET v3/devices/{device_id}/meeting-capabilities
        POST v3/devices/{device_id}/meeting-capabilities
        PUT v3/devices/{device_id}/meeting-capabilities
        DELETE v3/devices/{device_id}/meeting-capabilities
        GET v3/devices/{device_id}/meeting-prepare-requests/{request_id}
        POST v3/devices/{device_id}/meeting-prepare-requests/{request_id}
        PUT v3/devices/{device_id}/meeting-prepare-requests/{request_id}
        DELETE v3/devices/{device_id}/meeting-prepare-requests/{request_id}
        GET v3/devices/{device_id}/meetings
        POST v3/devices/{device_id}/meetings
        PUT v3/devices/{device_id}/meetings
        DELETE v3/devices/{device_id}/meetings
        GET v3/devices/{device_id}/voice-capabilities
        POST v3/devices/{device_id}/voice-capabilities
        PUT v3/devices/{device_id}/voice-capabilities
        DELETE v3/devices/{device_id}/voice-capabilities
        GET v3/devices/{device_id}/voice-conversations
        POST v3/devices/{device_id}/voice-conversations
        PUT v3/devices/{device_id}/voice-conversations
        DELETE v3/devices/{device_id}/voice-conversations
        GET v3/devices/{device_id}/voice-manus-tasks
        POST v3/devices/{device_id}/voice-manus-tasks
        PUT v3/devices/{device_id}/voice-manus-tasks
        DELETE v3/devices/{device_id}/voice-manus-tasks
        POST v3/devices/agent-keyed-live-consent/revoke-all
        DELETE v3/cards/{card_id}
        DELETE v3/chat/sessions/{channel_id}
        DELETE v3/component-analysis/templates/{template_id}
        DELETE v3/messages/{message_id}/feedback
        DELETE v3/todos/{todo_id}
        DELETE v3/voiceprints/{contactCardId}
        GET v3/about-you
        GET v3/app/version/check
        GET v3/auth/account/deletion/status
        GET v3/auth/identities
        GET v3/auth/new-customer-gift
        GET v3/cards
        GET v3/cards/bulk-selections/operations
        GET v3/cards/bulk-selections/operations/{id}
        GET v3/cards/bulk-selections/operations/{id}/items
        GET v3/cards/{cardId}/translations
        GET v3/cards/{card_id}
        GET v3/cards/{card_id}/ai-note-view
        GET v3/cards/{card_id}/transcript-edits/{operation_id}
        GET v3/chat/sessions
        GET v3/chat/sessions/search
        GET v3/component-analyses/{analysis_id}
        GET v3/component-analysis/templates
        GET v3/contacts
        GET v3/contacts/{contactId}/details
        GET v3/device-benefits
        GET v3/devices
        GET v3/devices/key
        GET v3/devices/{device_id}/cellular
        GET v3/facts
        GET v3/facts/{factId}
        GET v3/firmware/check
        GET v3/guide-states
        GET v3/messages
        GET v3/offline/reviews
        GET v3/offline/tasks/{task_id}
        GET v3/preferences/ai-note-language
        GET v3/raw-transcripts/{id}
        GET v3/raw-transcripts/{raw_transcript_id}/component-analyses/latest
        GET v3/recording-days/{date}
        GET v3/recording-sync-batches
        GET v3/recording-sync-batches/{batch_id}
        GET v3/search/global
        GET v3/subscription/overview
        GET v3/subscription/status
        GET v3/todos
        GET v3/transcription/languages
        GET v3/voiceprints
        GET v3/voiceprints/recordings/{cardId}
        GET v3/voiceprints/self/audio
        GET v3/voiceprints/settings
        PATCH v3/cards/{card_id}
        PATCH v3/cards/{card_id}/speakers
        PATCH v3/cards/{card_id}/speakers/single/time
        PATCH v3/cards/{card_id}/transcript-edits
        PATCH v3/cards/{card_id}/transcript-segments
        PATCH v3/chat/sessions/{channel_id}
        PATCH v3/contacts/{contactId}/memory-visibility
        PATCH v3/todos/{todo_id}
        PATCH v3/voiceprints/recordings/{cardId}
        PATCH v3/voiceprints/settings
        POST v3/about-you/draft
        POST v3/aliyun/file-upload
        POST v3/aliyun/start-realtime-meeting
        POST v3/aliyun/stop-realtime-meeting
        POST v3/aliyun/sts-token
        POST v3/auth/account/deletion/apple/verify
        POST v3/auth/account/deletion/cancel
        POST v3/auth/account/deletion/google/verify
        POST v3/auth/account/deletion/start
        POST v3/auth/account/deletion/verify
        POST v3/auth/apple/verify
        POST v3/auth/apple/web-ticket/redeem
        POST v3/auth/bind-apple
        POST v3/auth/bind-email/start
        POST v3/auth/bind-email/verify
        POST v3/auth/bind-google
        POST v3/auth/bind-phone/start
        POST v3/auth/bind-phone/verify
        POST v3/auth/email-otp/start
        POST v3/auth/email-otp/verify
        POST v3/auth/google/verify
        POST v3/auth/logout
        POST v3/auth/new-customer-gift/claim
        POST v3/auth/new-customer-gift/presentation
        POST v3/auth/refresh
        POST v3/auth/sessions/takeover
        POST v3/auth/sms-otp/start
        POST v3/auth/sms-otp/verify
        POST v3/auth/unbind-apple
        POST v3/auth/unbind-google
        POST v3/cards
        POST v3/cards/bulk-selections/snapshots
        POST v3/cards/bulk-selections/snapshots/{id}/confirm
        POST v3/cards/read-state/batch
        POST v3/cards/read-state/init
        POST v3/cards/trash/batch
        POST v3/cards/{cardId}/translations
        POST v3/cards/{card_id}/ai-note-view
        POST v3/cards/{card_id}/discard-recording-placeholder
        POST v3/cards/{card_id}/purge
        POST v3/cards/{card_id}/refresh-summary
        POST v3/cards/{card_id}/restore
        POST v3/cards/{card_id}/retranscribe
        POST v3/cards/{card_id}/retry-generation
        POST v3/chat/sessions/{channel_id}/restore
        POST v3/chat/sessions/{channel_id}/trash
        POST v3/client-status
        POST v3/component-analysis/templates
        POST v3/device-benefits/activate
        POST v3/device-files/mark-uploaded
        POST v3/device-files/status
        POST v3/devices/bind
        POST v3/devices/binding-status
        POST v3/devices/connection-hint
        POST v3/devices/unbind
        POST v3/devices/update
        POST v3/devices/{device_id}/cellular/ack
        POST v3/devices/{device_id}/cellular/package
        POST v3/devices/{device_id}/clock-syncs
        POST v3/feedback
        POST v3/messages
        POST v3/messages/web-search
        POST v3/offline/bind
        POST v3/offline/reviews/sync
        POST v3/offline/tasks/{task_id}/confirm
        POST v3/phone-recording-sessions
        POST v3/quota/check
        POST v3/raw-transcripts/{raw_transcript_id}/component-analyses
        POST v3/recording-days/{date}/retry
        POST v3/recording-sessions
        POST v3/recording-sessions/reimports
        POST v3/recording-sessions/reimports/cancel-v2
        POST v3/recording-sessions/reimports/confirm
        POST v3/recording-sessions/reimports/file-upload
        POST v3/recording-sessions/reimports/mark-uploaded
        POST v3/recording-sessions/reimports/prepare
        POST v3/recording-sessions/reimports/status
        POST v3/recording-sessions/reimports/sts-token
        POST v3/recording-sessions/{session_id}/time-confirmation
        POST v3/recording-sync-batches
        POST v3/recording-sync-batches/{batch_id}/finish
        POST v3/shares
        POST v3/speech/recognize
        POST v3/subscription/refresh
        POST v3/telemetry/batch
        POST v3/todos
        POST v3/voiceprints/self
        POST v3/voiceprints/self/audio
        PUT v3/about-you
        PUT v3/devices/automatic-import
        PUT v3/devices/import-settings
        PUT v3/devices/import-settings/migrate
        PUT v3/devices/resume-device
        PUT v3/devices/{device_id}/cellular
        PUT v3/guide-states
        PUT v3/messages/{message_id}/feedback
        PUT v3/preferences/ai-note-language
    """
}
