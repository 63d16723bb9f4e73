package com.bravavio.aiows.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start: runs the Application that the manifest names, then the launcher activity from its
 * launcher intent, and prints the screen. Steps from -Dsteps, separated by ';', each print the screen
 * after them:
 *   click ID | type ID TEXT | code ID ADDRESS | back | start CLASS [key=value ...] | device | idle
 * (`code` types into ID the last sign-in code that the backend stand-in sent to ADDRESS; `device` switches the
 * recorder stand-in of stubs/device on: Bluetooth on and granted, the recorder advertising to the app's scans.)
 * The backend stand-in (stubs/backend) starts first, on a free loopback port, and the app is pointed at it.
 * What a phone's process start gives and Robolectric leaves out comes first too: an AndroidKeyStore for the
 * credential store, WorkManager's start from the manifest's androidx.startup provider, a validated network.
 * Not part of the normal test run: mvn test -Dtest=AppStart -Dsteps='...'
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
            TestKeyStore.install()
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val launcher = launch?.component?.className
        println("== app ${app.javaClass.name}, launcher $launcher")
        if (launch == null || launcher == null) return
        TestSignIn.appStart(app)
        TestSignIn.online(app)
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
            "click" -> find(words.getOrNull(1))?.performClick()
            "type" -> (find(words.getOrNull(1)) as? TextView)?.text = words.drop(2).joinToString(" ")
            "code" -> (find(words.getOrNull(1)) as? TextView)?.text = BackendStandIn.outbox
                .lastOrNull { it.contains(words.getOrNull(2).orEmpty()) }?.substringAfter("code is ")?.trim().orEmpty()
            "back" -> if (activity is ComponentActivity) activity.onBackPressedDispatcher.onBackPressed()
                else activity?.onBackPressed()
            "start" -> open(Intent().setClassName(app, words.getOrNull(1).orEmpty()).apply {
                words.drop(2).forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
            })
            "device" -> {
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                RecorderOnAir.switchOn(RecorderDeviceStandIn())
            }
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

    /** Brings up the activities that the app started and drops the finished ones. */
    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            open(intent)
        }
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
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
        } catch (e: Throwable) {
            println("!! $name failed to start: $e")
            e.printStackTrace(System.out)
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    private fun roots(): List<View> {
        val roots = ArrayList<View>()
        stack.lastOrNull()?.get()?.window?.decorView?.let { roots.add(it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { roots.add(0, it) }
        return roots
    }

    private fun find(idName: String?): View? {
        val id = app.resources.getIdentifier(idName ?: "", "id", app.packageName)
        val view = roots().firstNotNullOfOrNull { it.findViewById<View>(id) }
        if (id == 0 || view == null) println("!! no view with id $idName on screen")
        return view
    }

    private fun show(after: String) {
        println("---- after: $after")
        val activity = stack.lastOrNull()?.get()
        println("activity: ${activity?.javaClass?.name}")
        activity?.window?.decorView?.let { print(it, 1) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("dialog: ${dialog.javaClass.name}")
            dialog.window?.decorView?.let { print(it, 1) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    private fun print(view: View, depth: Int) {
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) runCatching { "#" + app.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it is EditText && it.text.isEmpty()) " hint \"${it.hint ?: ""}\"" else "" } ?: ""
        val state = (if (!view.isEnabled) " disabled" else "") + (if (view is Checkable && view.isChecked) " checked" else "")
        if (id.isNotEmpty() || text.isNotEmpty()) println("  ".repeat(depth) + view.javaClass.simpleName + " " + id + text + state)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), if (id.isNotEmpty() || text.isNotEmpty()) depth + 1 else depth)
    }
}
