package com.bravavio.aiows.android.common.network

import android.util.Log
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.localization.UiLanguages
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisApi
import com.bravavio.aiows.android.memory.network.MemoryApi
import com.bravavio.aiows.android.trans.longrecording.LongRecordingBindInterceptor
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.rx3.await
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * OkHttp and Retrofit composition point.
 *
 * Request shaping and diagnostics stay in dedicated interceptors. Log callbacks
 * sanitize messages before they are written.
 */
object ApiClient {

    /**
     * API origin: [ApiOrigin] (the `hera.api.origin` property, else the production host).
     */
    val BASE_URL = ApiOrigin.value

    const val TAG = "ApiClient"
    private const val CALL_TIMEOUT = 60L
    private const val CONNECT_TIMEOUT = 30L
    private const val READ_TIMEOUT = 30L
    private const val SPEECH_CALL_TIMEOUT = 240L
    private const val SPEECH_READ_TIMEOUT = 180L
    private const val SPEECH_WRITE_TIMEOUT = 60L
    private const val WRITE_TIMEOUT = 30L
    /**
     * The standard 60-second call limit in milliseconds: 60 * 1000 = 60000.
     */
    const val STANDARD_CALL_TIMEOUT_MS: Long = CALL_TIMEOUT * 1000

    @Volatile
    private var _client: OkHttpClient? = null
    @Volatile
    private var _retrofit: Retrofit? = null
    @Volatile
    private var _apiService: ApiService? = null
    @Volatile
    private var _todoApiService: TodoApi? = null
    @Volatile
    private var _memoryApi: MemoryApi? = null
    @Volatile
    private var _componentAnalysisApi: ComponentAnalysisApi? = null

    /**
     * Shares the main client's interceptors and connection pool through newBuilder. A value of 0
     * disables the call and read limits, so neither can cut off a long stream. Connect and write
     * keep their 30-second limits.
     */
    private val streamingClientDelegate = lazy {
        getClient().newBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
    val streamingClient: OkHttpClient by streamingClientDelegate

    @Volatile
    private var refreshClient: OkHttpClient? = null
    @Volatile
    private var refreshRetrofit: Retrofit? = null
    @Volatile
    private var _refreshService: ApiService? = null

    /**
     * Same interceptors as the main client with longer limits: 180 s read, 60 s write and 240 s
     * for the whole call, against 30 s, 30 s and 60 s by default.
     */
    private val speechApiServiceDelegate = lazy {
        val speechClient = getClient().newBuilder()
            .readTimeout(SPEECH_READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(SPEECH_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .callTimeout(SPEECH_CALL_TIMEOUT, TimeUnit.SECONDS)
            .build()
        // Scalars is registered before Gson because Retrofit asks converters in order, so String
        // and primitive bodies pass as plain text and every other type reaches Gson.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .callFactory(AccountScopedRetrofit.callFactory(speechClient))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(AccountScopedRetrofit.adapterFactory())
            .build()
            .create(ApiService::class.java)
    }
    val speechApiService: ApiService by speechApiServiceDelegate
    private val gsonDelegate = lazy { WireGson.instance }

    private val gson: Gson by gsonDelegate

    // Todo APIs use a Gson that serializes nulls.
    private val todoGsonDelegate = lazy { WireGson.builder().serializeNulls().create() }

    private val todoGson: Gson by todoGsonDelegate

    /**
     * Must not run while the object is still initializing, because createClient reads interceptor
     * properties declared further down that are only set once initialization has passed them.
     * checkNotNull only narrows the mutable property's type after the locked null check.
     */
    private fun getClient(): OkHttpClient {
        if (_client == null) {
            synchronized(this) {
                if (_client == null) {
                    _client = createClient()
                }
            }
        }
        return checkNotNull(_client)
    }

    private fun getRetrofit(): Retrofit {
        if (_retrofit == null) {
            synchronized(this) {
                if (_retrofit == null) {
                    _retrofit = createRetrofit()
                }
            }
        }
        return checkNotNull(_retrofit)
    }

    /**
     * Without this name the getter would compile to getApiService(), which clashes with the
     * function of the same JVM signature below.
     */
    @get:JvmName("apiService")
    val apiService: ApiService get() = getApiService()

    fun getApiService(): ApiService {
        if (_apiService == null) {
            synchronized(this) {
                if (_apiService == null) {
                    _apiService = getRetrofit().create(ApiService::class.java)
                }
            }
        }
        return checkNotNull(_apiService)
    }

    /** Reads card [cardId] from the server under [owner]'s account epoch; null when the server reports no success. */
    suspend fun fetchCard(cardId: String, owner: AccountEpochToken): CardVo? {
        // await suspends until the call completes, and an error from the call is thrown here
        // rather than turned into null. A successful response whose data is null also yields null.
        val response = apiService.getCard(cardId, owner).await()
        return if (response.success) response.data else null
    }

    @get:JvmName("todoApiService")
    val todoApiService: TodoApi get() = getTodoApiService()

    /**
     * Differs from the shared Retrofit in its converters: it has only the null-serializing Gson
     * and no scalars converter.
     */
    fun getTodoApiService(): TodoApi {
        if (_todoApiService == null) {
            synchronized(this) {
                if (_todoApiService == null) {
                    _todoApiService = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .callFactory(AccountScopedRetrofit.callFactory(getClient()))
                        .addConverterFactory(GsonConverterFactory.create(todoGson))
                        .addCallAdapterFactory(AccountScopedRetrofit.adapterFactory())
                        .build()
                        .create(TodoApi::class.java)
                }
            }
        }
        return checkNotNull(_todoApiService)
    }

    /**
     * Built from the shared Retrofit, so it uses the same client, converters and
     * AccountScopedRetrofit wrapping as apiService; componentAnalysisApi below works the same way.
     */
    val memoryApi: MemoryApi get() {
        if (_memoryApi == null) {
            synchronized(this) {
                if (_memoryApi == null) {
                    _memoryApi = getRetrofit().create(MemoryApi::class.java)
                }
            }
        }
        return checkNotNull(_memoryApi)
    }

    val componentAnalysisApi: ComponentAnalysisApi get() {
        if (_componentAnalysisApi == null) {
            synchronized(this) {
                if (_componentAnalysisApi == null) {
                    _componentAnalysisApi = getRetrofit().create(ComponentAnalysisApi::class.java)
                }
            }
        }
        return checkNotNull(_componentAnalysisApi)
    }

    /**
     * Refresh calls get their own client without AuthInterceptor, LongRecordingBindInterceptor,
     * requestInterceptor or MutationAuthorizationInterceptor. They also go through .client() with
     * RxJava3CallAdapterFactory rather than the AccountScopedRetrofit wrappers.
     */
    val refreshService: ApiService get() {
        if (_refreshService == null) {
            synchronized(this) {
                if (_refreshService == null) {
                    // The client and the Retrofit are each checked separately while holding the
                    // lock, so each is built at most once even though only _refreshService is
                    // tested outside it.
                    if (refreshClient == null) {
                        refreshClient = OkHttpClient.Builder()
                            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                            .callTimeout(CALL_TIMEOUT, TimeUnit.SECONDS)
                            .addInterceptor(failureDiagnosticInterceptor)
                            .addInterceptor(ClientCapabilitiesInterceptor())
                            .addInterceptor(timeZoneHeaderInterceptor)
                            .addInterceptor(languageHeaderInterceptor)
                            .apply { addDebugHttpLogging(this) }
                            .build()
                    }
                    if (refreshRetrofit == null) {
                        refreshRetrofit = Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .client(checkNotNull(refreshClient))
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                            .build()
                    }
                    _refreshService = checkNotNull(refreshRetrofit)
                        .create(ApiService::class.java)
                }
            }
        }
        return checkNotNull(_refreshService)
    }

    /**
     * Application interceptors run in the order they are added, so failureDiagnosticInterceptor
     * wraps every later step, and its timing and exception logging cover them.
     * MutationAuthorizationInterceptor is a network interceptor, so it runs once for each request
     * that actually goes out over the network.
     */
    private fun createClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(failureDiagnosticInterceptor)
            .addInterceptor(AuthInterceptor())
            .addInterceptor(LongRecordingBindInterceptor())
            .addInterceptor(ClientCapabilitiesInterceptor())
            .addInterceptor(timeZoneHeaderInterceptor)
            .addInterceptor(languageHeaderInterceptor)
            .addInterceptor(requestInterceptor)
            .addNetworkInterceptor(MutationAuthorizationInterceptor())
            .apply { addDebugHttpLogging(this) }
            .build()
    }

    /** Paths served as server-sent event streams. */
    private val SSE_PATHS = listOf<Regex>(
        Regex("^/v3/stream/[^/]+$"),
        Regex("^/v3/audio-stream/[^/]+$"),
        Regex("^/v3/minimax/tts/stream$"),
    )

    /**
     * Matches the whole encoded path, without the query. For example, /v3/stream/abc matches,
     * while /v3/stream/abc/def does not because the id segment excludes '/'. The TTS path has no
     * id segment.
     */
    internal fun isSsePath(encodedPath: String): Boolean =
        SSE_PATHS.any { it.matches(encodedPath) }

    private fun isSseRequest(request: Request): Boolean =
        isSsePath(request.url.encodedPath)

    /**
     * Runs last among the application interceptors, so the Accept header it sets replaces any
     * earlier one on stream paths.
     */
    private val requestInterceptor = Interceptor { intercept ->
        val request = intercept.request()
        val isSse = isSseRequest(request)

        val requestBuilder = request.newBuilder()
        if (isSse) {
            requestBuilder.header("Accept", "text/event-stream")
        }
        val finalRequest = requestBuilder.build()

        if (isSse) {
            // Only the read timeout is lifted for this chain, so the client's 60-second call
            // timeout still applies to stream requests made through the main client.
            intercept.withReadTimeout(0, TimeUnit.MILLISECONDS).proceed(finalRequest)
        } else {
            intercept.proceed(finalRequest)
        }
    }

    /**
     * Records only method, route, status and timing. Response bodies are never read, and the
     * response is returned unchanged.
     */
    private val failureDiagnosticInterceptor = Interceptor { chain ->
        val request = chain.request()
        val startedAt = System.nanoTime()
        try {
            val response = chain.proceed(request)
            // For example, a GET that returns 404 after 120 ms logs status=404 durationMs=120,
            // while responses below 400 are not logged.
            if (response.code >= 400) {
                val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
                Log.w(
                    TAG,
                    "http_failure method=${request.method} " +
                        "route=${HttpFailureDiagnostics.route(request.url.encodedPath)} " +
                        "status=${response.code} durationMs=$durationMs",
                )
            }
            response
        } catch (throwable: Throwable) {
            val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
            Log.w(
                TAG,
                "http_failure method=${request.method} " +
                    "route=${HttpFailureDiagnostics.route(request.url.encodedPath)} " +
                    "status=network_error durationMs=$durationMs " +
                    "exception=${throwable.javaClass.simpleName}",
            )
            throw throwable
        }
    }

    // Sanitizes HTTP log lines before Logcat output.
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        SafeHttpLogFormatter.format(message)?.let { safeMessage ->
            Log.d(TAG, safeMessage)
        }
    }.apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private fun addDebugHttpLogging(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder

    // The default time zone is read for every request.
    private val timeZoneHeaderInterceptor = Interceptor { intercept ->
        val request = intercept.request().newBuilder()
            .header("X-Time-Zone", TimeZone.getDefault().id)
            .build()
        intercept.proceed(request)
    }

    // Sends the UI language as `X-Language`.
    private val languageHeaderInterceptor = Interceptor { intercept ->
        val request = intercept.request().newBuilder()
            .header("X-Language", currentLanguageTag())
            .build()
        intercept.proceed(request)
    }

    /** The language this installation sends to every server-backed request. */
    internal fun currentLanguageTag(): String =
        UiLanguages.orFallback(AppLocaleResolver.uiLanguage()).serverLanguage

    /**
     * Resolves a server language from the app languages and the system
     * languages, then falls back to the default UI language.
     */
    internal fun resolveLanguageTag(
        appLanguages: List<String>,
        systemLanguages: List<String>,
    ): String {
        // Tags are parsed with Locale.forLanguageTag, which does not throw on malformed input, and
        // the app list is passed ahead of the system list.
        val resolved = AppLocaleResolver.resolve(
            appLanguages.map(Locale::forLanguageTag),
            systemLanguages.map(Locale::forLanguageTag),
        )

        // When UiLanguages.match finds no supported language for the resolved locale,
        // UiLanguages.fallback supplies the server language.
        return (UiLanguages.match(resolved) ?: UiLanguages.fallback).serverLanguage
    }

    /**
     * Shared by apiService, memoryApi and componentAnalysisApi. It is built on getClient(), so the
     * first call here also creates the main client.
     */
    private fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .callFactory(AccountScopedRetrofit.callFactory(getClient()))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(AccountScopedRetrofit.adapterFactory())
            .build()
    }
}
