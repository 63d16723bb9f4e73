package com.bravavio.aiows.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiNetworkSpecifier
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.apple.AppleAuthContract
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.applesignin.AppleSignInStandIn
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.backend.audioMs
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import com.bravavio.aiows.android.stubs.device.WifiFileServerStandIn
import com.bravavio.aiows.android.trans.ShadowOsRename
import com.bravavio.aiows.android.trans.PlaybackSpeedMediaPlayer
import com.bravavio.aiows.android.trans.ToneMediaRecorder
import com.bravavio.aiows.android.trans.ToneMicrophone
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * The app's start: runs the Application that the manifest names, then the launcher activity from its
 * launcher intent, and prints the screen. Steps from -Dsteps, separated by ';', each print the screen
 * after them:
 *   click ID [N] | click "TEXT" [N] | hold ID [N] | type ID TEXT | type dialog TEXT | code ID ADDRESS | allow | deny |
 *   captcha | back | start CLASS [key=value ...] | device [mr20|off|record] | idle
 * (`click` and `hold` (a long press) take the N-th view with that id, or showing that text, on screen, from 1; a
 * disabled view does nothing; on a view that takes no click or long press, the one it lies in takes it, as under a
 * finger. `type dialog` types into the open dialog's first text field. `back` closes the page's open dialog first.
 * `code` types into ID the last sign-in code that the backend stand-in sent to ADDRESS. `allow` and `deny` answer the app's pending permission request,
 * or the system page that it started for a result and waits on (Bluetooth enable, app settings), which `back` leaves.
 * `captcha` solves the captcha page as its script reports a person's solving (HeraCaptcha.onVerified). `device`
 * switches the Hera Clip stand-in of stubs/device on, `device mr20` the MR20 stand-in: Bluetooth on and granted,
 * the recorder advertising to the app's scans; `device off` switches it off, `device record` presses its own
 * record button, which starts a recording on it or stops the one running.)
 * The backend stand-in (stubs/backend) starts first, on a free loopback port, and the app is pointed at it; so does
 * the recorder's hotspot file server (stubs/device/WifiFileServerStandIn).
 * What a phone's process start gives and Robolectric leaves out comes first too: an AndroidKeyStore for the
 * credential store, WorkManager's start from the manifest's androidx.startup provider, a validated network, the
 * package installer as the install source, no system credential service (Sign in with Google goes to the
 * provider that the manifest names), and the manifest's services: created, their start commands run and their
 * binders handed to bindService, destroyed once stopped. Throughout, a Wi-Fi network that the app requests is joined, and a web page
 * that it loads in a WebView is fetched and its end or failure reported to the page, and Apple's sign-in page that it
 * opens in the browser is Apple's stand-in (stubs/apple-signin), whose redirects end on the app's return link. The media
 * player plays the audio that it is given for as long as that audio lasts, and the media recorder records the microphone
 * into its file (trans/ToneMediaRecorder). What the app shares, and what it copies to the clipboard, is printed. An activity
 * started for a result hands its result, once it finishes, to the activity that started it (`result:`), as on a phone.
 * Not part of the normal test run: mvn test -Dtest=AppStart -Dsteps='...'
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowOsRename::class])
class AppStart {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
            TestKeyStore.install()
            WifiFileServerStandIn.start()
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, Service>()
    private var startId = 0
    private var answered: Any? = null
    private val joined = HashSet<ConnectivityManager.NetworkCallback>()
    private var clip: RecorderDeviceStandIn? = null
    private var mr20: Mr20DeviceStandIn? = null
    private var on: Any? = null
    /** Each activity that was started for a result, with the activity that started it and its request code. */
    private val requests = HashMap<Activity, Pair<Activity, Int>>()
    /** The system page (Bluetooth enable, app settings) that the app started for a result and waits on: its caller, request code and intent. */
    private var systemPage: Triple<Activity, Int, Intent>? = null

    @Test
    @Config(shadows = [ToneMediaRecorder::class, PlaybackSpeedMediaPlayer::class])
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val launcher = launch?.component?.className
        println("== app ${app.javaClass.name}, launcher $launcher")
        if (launch == null || launcher == null) return
        TestSignIn.appStart(app)
        TestSignIn.online(app)
        phone()
        open(launch)
        show("start")
        val steps = System.getProperty("steps").orEmpty()
        for (step in steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            run(step)
            show(step)
        }
    }

    private fun run(step: String) {
        val words = step.split(Regex("\\s+"))
        val activity = stack.lastOrNull()?.get()
        when (words[0]) {
            "click", "hold" -> target(step)?.let { view ->
                if (!view.isEnabled) println("!! ${words[1]} is disabled: nothing happens")
                // A list's row is clicked through its list; a finger on a view that takes no tap taps the one it lies in (a card).
                else if (words[0] == "click") (view.parent as? AdapterView<*>)?.let { list ->
                    list.getPositionForView(view).let { list.performItemClick(view, it, list.getItemIdAtPosition(it)) }
                } ?: (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
                // A finger held on a view that takes no long press holds the one it lies in (a list's card).
                else (generateSequence(view) { it.parent as? View }.firstOrNull { it.isLongClickable } ?: view).performLongClick()
            }
            "type" -> (if (words.getOrNull(1) == "dialog") dialogField() else find(words.getOrNull(1)) as? TextView)
                ?.text = words.drop(2).joinToString(" ")
            "code" -> (find(words.getOrNull(1)) as? TextView)?.text = BackendStandIn.outbox
                .lastOrNull { it.contains(words.getOrNull(2).orEmpty()) }?.substringAfter("code is ")?.trim().orEmpty()
            // Back goes to the page's open dialog first: it closes as its cancel does (a dialog that cannot be cancelled stays).
            "back" -> if (systemPage != null) answerSystemPage(false) else dialogs().lastOrNull()?.onBackPressed() ?: if (activity is ComponentActivity) activity.onBackPressedDispatcher.onBackPressed()
                else activity?.onBackPressed()
            "start" -> open(Intent().setClassName(app, words.getOrNull(1).orEmpty()).apply {
                words.drop(2).forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
            })
            "allow", "deny" -> if (systemPage != null) answerSystemPage(words[0] == "allow") else answerPermissions(activity, words[0] == "allow")
            "captcha" -> roots().flatMap(::views).filterIsInstance<WebView>()
                .firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface("HeraCaptcha") }.let { bridge ->
                    if (bridge == null) println("!! no captcha page on screen")
                    else bridge.javaClass.getDeclaredMethod("onVerified", String::class.java).apply { isAccessible = true }
                        .invoke(bridge, "captcha-passed")
                }
            "device" -> device(words.getOrNull(1))
            "idle" -> settle(10_000, 800)
            else -> println("!! unknown step: $step")
        }
        settle(2_000, 200)
    }

    /**
     * Runs the main looper, its clock moved on in 50 ms steps (about as fast as real time), until it has stayed
     * idle for [quietMs] (background work posts back to it).
     */
    private fun settle(maxMs: Long, quietMs: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            if (!looper.isIdle) quietSince = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(50))
            follow()
            if (System.currentTimeMillis() - quietSince >= quietMs) break
            Thread.sleep(20)
        }
    }

    /**
     * Brings up the activities that the app started, runs the start commands of the services that it started,
     * joins the Wi-Fi networks that it requested, loads its web pages, and drops the finished activities.
     */
    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Robolectric keeps each start's request code beside it (-1: no result wanted); the activity on top started it.
            val caller = stack.lastOrNull()?.get()
            val requestCode = caller?.let { shadowOf(it).nextStartedActivityForResult?.requestCode } ?: -1
            // The system's permission dialog: it waits for `allow` or `deny`.
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) println("permission request: " +
                intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty().joinToString())
            else if (intent.action == Intent.ACTION_CHOOSER) share(intent)
            // A system page that the app waits on waits for `allow`, `deny` or `back`; the Bluetooth one is a dialog over the page.
            else if (caller != null && requestCode >= 0 && intent.action in listOf(BluetoothAdapter.ACTION_REQUEST_ENABLE, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                systemPage = Triple(caller, requestCode, intent)
                println("system page: ${intent.action} (waits for allow, deny or back)")
                stack.last().pause().also { if (intent.action != BluetoothAdapter.ACTION_REQUEST_ENABLE) it.stop() }
            } else if (!browse(intent)) {
                open(intent)
                if (caller != null && requestCode >= 0 && stack.last().get() !== caller) requests[stack.last().get()] = caller to requestCode
            }
        }
        while (true) {
            // Robolectric lists a bind among the starts: the app binds only services that it starts, or whose
            // start command without an action does nothing.
            val intent = shadowOf(app).nextStartedService ?: break
            val service = services[intent.component?.className] ?: continue
            println("service: ${service.javaClass.simpleName} <- ${intent.action ?: "start or bind"}")
            service.onStartCommand(intent, 0, ++startId)
        }
        // A service that is stopped, or stops itself, is destroyed; a new one stands ready for the next start or bind.
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services[intent.component?.className]?.let(::destroy)
        }
        services.values.filter { shadowOf(it).isStoppedBySelf }.forEach(::destroy)
        joinRequestedWifi()
        loadWebPages()
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            val done = stack.removeAt(stack.size - 1).pause().stop().destroy().get()
            stack.lastOrNull()?.restart()
            // Its result goes back to the activity that started it for one, as it set it (RESULT_CANCELED when it set none).
            requests.remove(done)?.let { (caller, code) -> result(caller, code, shadowOf(done).resultCode, shadowOf(done).resultIntent) }
            stack.lastOrNull()?.resume()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        val name = intent.component?.className
        val cls = try {
            name?.let { Class.forName(it) as Class<out Activity> }
        } catch (e: ClassNotFoundException) {
            null
        }
        if (cls == null) {
            println("!! started outside the build: ${name ?: intent.toString()}")
            return
        }
        stack.lastOrNull()?.pause()?.stop()
        try {
            stack.add(Robolectric.buildActivity(cls, intent).setup())
            Shadow.extract<ShadowContextImpl>(stack.last().get().baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        } catch (e: Throwable) {
            println("!! $name failed to start: $e")
            e.printStackTrace(System.out)
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    private fun roots(): List<View> {
        val roots = ArrayList<View>()
        stack.lastOrNull()?.get()?.window?.decorView?.let { roots.add(it) }
        dialogs().mapNotNullTo(roots) { it.window?.decorView }
        return roots.reversed()
    }

    /** The current page's open dialogs, the topmost last (a dialog that an earlier page left open is not on screen). */
    private fun dialogs(): List<Dialog> {
        val page = stack.lastOrNull()?.get() ?: return emptyList()
        return ShadowDialog.getShownDialogs().filter { dialog ->
            dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === page
        }
    }

    /** All views under [root], itself first, in the order of the tree. */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The view that a `click` or `hold` [step] names: `ID [N]`, or `"TEXT" [N]`, the N-th shown view that shows TEXT. */
    private fun target(step: String): View? {
        val quoted = Regex("^\\S+\\s+\"(.*)\"\\s*(\\d*)$").find(step)?.groupValues
            ?: return step.split(Regex("\\s+")).let { find(it.getOrNull(1), it.getOrNull(2)?.toIntOrNull() ?: 1) }
        val nth = quoted[2].toIntOrNull() ?: 1
        val view = roots().flatMap(::views).filter { it.isShown && (it as? TextView)?.text?.toString() == quoted[1] }.getOrNull(nth - 1)
        if (view == null) println("!! no view showing \"${quoted[1]}\"${if (nth > 1) " ($nth.)" else ""} on screen")
        return view
    }

    /** The [nth] view (from 1) with that id on screen: shown, as a finger or keyboard reaches it (not gone, invisible or under a hidden parent). */
    private fun find(idName: String?, nth: Int = 1): View? {
        // An id the app does not define may be the platform's (a dialog's list rows and buttons).
        val id = app.resources.getIdentifier(idName ?: "", "id", app.packageName)
            .takeIf { it != 0 } ?: app.resources.getIdentifier(idName ?: "", "id", "android")
        val all = if (id == 0) emptyList() else roots().flatMap(::views).filter { it.id == id }
        val view = all.filter { it.isShown }.getOrNull(nth - 1)
        if (view == null) println("!! no view with id $idName${if (nth > 1) " ($nth.)" else ""} on screen${if (all.size >= nth) " (not shown)" else ""}")
        return view
    }

    private fun dialogField(): EditText? {
        val field = dialogs().lastOrNull()?.window?.decorView
            ?.let(::views)?.firstOrNull { it is EditText && it.isShown } as? EditText
        if (field == null) println("!! no text field in an open dialog")
        return field
    }

    /**
     * What the phone gives besides: the package installer as install source (a sideloaded app, as the tests set
     * it), no system credential service (as ProviderSignInTest removes it), and the manifest's services, each
     * created with its binder handed to bindService (as HomePhoneRecordingTest wires PhoneRecordingService), and a
     * microphone that hears a 440 Hz tone at its own pace (trans/ToneMicrophone, as in HomePhoneRecordingTest).
     */
    private fun phone() {
        ToneMicrophone.on()
        mediaPlayer()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.packageinstaller", "com.android.packageinstaller")
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()) {
            val cls = try {
                Class.forName(info.name).asSubclass(Service::class.java)
            } catch (e: ClassNotFoundException) {
                println("!! service outside the build: ${info.name}")
                continue
            }
            create(cls)
        }
    }

    private fun create(cls: Class<out Service>) {
        val service = Robolectric.buildService(cls).create().get()
        services[cls.name] = service
        service.onBind(null)?.let { shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, cls), ComponentName(app, cls), it) }
    }

    private fun destroy(service: Service) {
        println("service: ${service.javaClass.simpleName} destroyed")
        service.onDestroy()
        create(service.javaClass)
    }

    /** Answers the app's pending permission request as a user who allows ([allow]) or refuses it. */
    private fun answerPermissions(activity: Activity?, allow: Boolean) {
        val request = activity?.let { shadowOf(it).lastRequestedPermission }
        if (activity == null || request == null || request === answered) {
            println("!! no permission request pending")
            return
        }
        answered = request
        val permissions = request.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        println("permissions ${if (allow) "allowed" else "denied"}: ${permissions.joinToString()}")
        // As the system does: through the activity's result dispatch, which also ends its pending request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }))
    }

    /**
     * Answers the system page that the app waits on as a user would: the Bluetooth one switches Bluetooth on ([allow],
     * RESULT_OK) or not; on the app's settings page the user turns on the permissions that the app last asked for
     * ([allow]) or not, and comes back (RESULT_CANCELED, as that page sets no result).
     */
    private fun answerSystemPage(allow: Boolean) {
        val (caller, code, intent) = systemPage ?: return
        systemPage = null
        val bluetooth = intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE
        if (allow && bluetooth) {
            shadowOf(RecorderOnAir.adapter()).setEnabled(true)
            println("bluetooth: switched on")
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        } else if (allow) shadowOf(caller).lastRequestedPermission?.requestedPermissions?.let {
            shadowOf(app).grantPermissions(*it)
            println("permissions allowed in the app's settings: ${it.joinToString()}")
        }
        stack.last().restart()
        result(caller, code, if (allow && bluetooth) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        stack.last().resume()
    }

    /** Delivers a result to [caller] as the phone does, through dispatchActivityResult: to onActivityResult and its result launchers. */
    private fun result(caller: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        println("result: ${caller.javaClass.simpleName} <- request $requestCode, " + when (resultCode) {
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            else -> "$resultCode"
        } + data?.let { " $it ${it.extras ?: ""}" }.orEmpty())
        shadowOf(caller).internalCallDispatchActivityResult(null, requestCode, resultCode, data)
    }

    /** `device [mr20|off|record]`: switches a recorder stand-in on or off, or presses its record button. */
    private fun device(what: String?) {
        val recorder = on
        when (what) {
            "off" -> {
                when (recorder) {
                    is RecorderDeviceStandIn -> RecorderOnAir.switchOff(recorder.address)
                    is Mr20DeviceStandIn -> RecorderOnAir.switchOff(recorder.address)
                    else -> println("!! no recorder switched on")
                }
                on = null
            }
            "record" -> when (recorder) {
                is RecorderDeviceStandIn -> recorder.pressButton().also { println("device: recording ${recorder.recordingFile}") }
                is Mr20DeviceStandIn -> recorder.pressButton().also { println("device: recording ${recorder.recording}") }
                else -> println("!! no recorder switched on")
            }
            else -> {
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                on = if (what == "mr20") (mr20 ?: Mr20DeviceStandIn()).also { mr20 = it; RecorderOnAir.switchOn(it) }
                else (clip ?: RecorderDeviceStandIn()).also { clip = it; RecorderOnAir.switchOn(it) }
            }
        }
    }

    /** What the phone does once the user accepts a Wi-Fi network that the app requests: joins it (as HotspotCredentialsJoinTest). */
    @Suppress("UNCHECKED_CAST")
    private fun joinRequestedWifi() {
        val registrations = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            .apply { isAccessible = true }.get(null) as Map<ConnectivityManager.NetworkCallback, Any>
        joined.retainAll(registrations.keys)
        for ((callback, registration) in registrations.entries.toList()) {
            val request = registration.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(registration) as NetworkRequest?
            if (request?.networkSpecifier !is WifiNetworkSpecifier || !joined.add(callback)) continue
            println("wifi: joined the network that the app requested")
            // The Hera Clip's hotspot sees the phone join.
            (on as? RecorderDeviceStandIn)?.phoneJoined = true
            callback.onAvailable(ShadowNetwork.newInstance(51))
        }
    }

    /**
     * The phone's browser, for Apple's authorize page that the app opens (a VIEW or Custom Tab intent): the page is
     * Apple's stand-in (stubs/apple-signin), which signs its test account in; the redirects are followed, and the link
     * they end on is opened as the VIEW intent it is, by the activity whose intent filter in the manifest takes it.
     * Returns false for any other intent.
     */
    private fun browse(intent: Intent): Boolean {
        val url = intent.dataString?.takeIf { intent.action == Intent.ACTION_VIEW && it.startsWith(AppleAuthContract.AUTHORIZE_ENDPOINT + "?") }
            ?: return false
        println("browser: opens ${url.substringBefore('?')} (Apple's sign-in page, stubs/apple-signin): signed in as ${AppleSignInStandIn.TEST_EMAIL}")
        var response = AppleSignInStandIn.signIn(url)
        while (true) {
            val status = response.responseCode
            val location = response.getHeaderField("Location")
            println("browser: ${response.requestMethod} ${response.url} -> $status${location?.let { " $it" }.orEmpty()}")
            if (status !in 300..399 || location == null) return true
            val next = response.url.toURI().resolve(location)
            if (next.scheme == "http" || next.scheme == "https") {
                response = (next.toURL().openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
                continue
            }
            val link = Intent(Intent.ACTION_VIEW, Uri.parse(next.toString())).addCategory(Intent.CATEGORY_BROWSABLE)
            val target = app.packageManager.resolveActivity(link, 0)?.activityInfo
            println("browser: opens $next -> ${target?.name ?: "no app takes the link"}")
            target?.let { open(link.setClassName(it.packageName, it.name)) }
            return true
        }
    }

    private val loadedUrl = ShadowWebView::class.java.getDeclaredField("lastUrl").apply { isAccessible = true }

    /**
     * What the phone's WebView does with a page that the app loads from the web: fetches it and reports its end,
     * or its failure, to the page's WebViewClient (as WebPageActivityTest plays it).
     */
    private fun loadWebPages() {
        for (web in roots().flatMap(::views).filterIsInstance<WebView>()) {
            val shadow = shadowOf(web)
            val url = shadow.lastLoadedUrl?.takeIf { it.startsWith("http") } ?: continue
            loadedUrl.set(shadow, null)
            val client = shadow.webViewClient ?: WebViewClient()
            val request = object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            client.onPageStarted(web, url, null)
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                val status = connection.responseCode
                val page = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                println("web: GET $url -> $status: " + page.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(300))
                if (status >= 400) client.onReceivedHttpError(web, request,
                    WebResourceResponse("text/html", "utf-8", status, connection.responseMessage?.ifBlank { null } ?: "Error", emptyMap(), null))
                shadow.webChromeClient?.onProgressChanged(web, 100)
            } catch (e: IOException) {
                println("web: GET $url failed: $e")
                client.onReceivedError(web, request, object : WebResourceError() {
                    override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                    override fun getDescription() = e.toString()
                })
            }
            client.onPageFinished(web, url)
        }
    }

    private fun show(after: String) {
        println("---- after: $after")
        val activity = stack.lastOrNull()?.get()
        println("activity: ${activity?.javaClass?.name}")
        systemPage?.let { println("system page: ${it.third.action}") }
        activity?.window?.decorView?.let { print(it, 1) }
        dialogs().forEach { dialog ->
            println("dialog: ${dialog.javaClass.name}")
            dialog.window?.decorView?.let { print(it, 1) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        clipboard()
    }

    private fun print(view: View, depth: Int) {
        if (!view.isShown) return
        // An id that the code made (View.generateViewId(), 1, 2 ...) names no resource: its package byte is 0.
        val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) runCatching { "#" + app.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it is EditText && it.text.isEmpty()) " hint \"${it.hint ?: ""}\"" else "" } ?: ""
        val state = (if (!view.isEnabled) " disabled" else "") + (if (view is Checkable && view.isChecked) " checked" else "")
        if (id.isNotEmpty() || text.isNotEmpty()) println("  ".repeat(depth) + view.javaClass.simpleName + " " + id + text + state)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), if (id.isNotEmpty() || text.isNotEmpty()) depth + 1 else depth)
    }

    /**
     * The phone's media player: Robolectric's plays a source that it has media info for, on the looper's clock, so each
     * source the app sets (a file path, a content URI or the URL of the backend stand-in's bucket) is read and lasts as
     * long as its audio does.
     */
    private fun mediaPlayer() {
        val source = org.robolectric.shadows.util.DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider { dataSource ->
            val path = source.get(dataSource).toString()
            val ms = runCatching { audioMs(audio(path)) }.getOrNull()
            println("player: $path " + if (ms == null) "cannot be played" else "plays ${ms} ms")
            ms?.let { ShadowMediaPlayer.MediaInfo(it.toInt(), 0) }
        }
    }

    private fun audio(path: String): ByteArray = when {
        path.startsWith("https") -> (URL(path).openConnection() as javax.net.ssl.HttpsURLConnection)
            .apply { sslSocketFactory = BackendStandIn.ossTls.socketFactory }.inputStream.use { it.readBytes() }
        path.startsWith("http") -> URL(path).openStream().use { it.readBytes() }
        path.startsWith("content:") -> app.contentResolver.openInputStream(Uri.parse(path))!!.use { it.readBytes() }
        path.startsWith("file:") -> File(Uri.parse(path).path!!).readBytes()
        else -> File(path).readBytes()
    }

    /** The app's FileProvider, which the manifest declares and Robolectric does not install: the app that a share goes to reads through it. */
    private val fileProvider by lazy {
        Robolectric.buildContentProvider(androidx.core.content.FileProvider::class.java)
            .create(app.packageManager.getProviderInfo(ComponentName(app, androidx.core.content.FileProvider::class.java), PackageManager.GET_META_DATA))
    }

    /** What the phone's share sheet would offer the app's chooser: what it sends (its text, or the file it streams). */
    private fun share(chooser: Intent) {
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        @Suppress("DEPRECATION")
        val stream = send?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The file's name and size, as the receiving app asks the provider for them.
        val file = stream?.let { uri ->
            runCatching { fileProvider.get().query(uri, null, null, null, null)!!.use { it.moveToFirst(); "${it.getString(0)}, ${it.getLong(1)} bytes" } }
                .onFailure { println("share: $uri cannot be read: $it") }.getOrNull()
        }
        println("share: ${send?.action} ${send?.type}" +
            (send?.getStringExtra(Intent.EXTRA_SUBJECT)?.let { " subject \"$it\"" } ?: "") +
            (send?.getStringExtra(Intent.EXTRA_TEXT)?.let { " text \"$it\"" } ?: "") +
            (stream?.let { " file $it" } ?: "") +
            (file?.let { " ($it)" } ?: ""))
    }

    private var copied: CharSequence? = null

    /** The clipboard's text, once each time the app puts something there. */
    private fun clipboard() {
        val text = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text ?: return
        if (text.toString() == copied?.toString()) return
        copied = text
        println("clipboard: \"${text.toString().take(300).replace("\n", "\\n")}\"")
    }
}
