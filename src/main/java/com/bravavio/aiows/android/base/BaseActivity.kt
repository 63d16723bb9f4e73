/*
 * Gives every activity shared behaviour: it registers with ActivityCollector and
 * SessionExpiryUiRuntime for its whole lifetime, and it shows MR20 mode-switch feedback while
 * resumed. It draws under transparent system bars and passes every activity result to the store
 * update platform. It also lays a recording mini bar over the content root once the content is
 * set. The bar is added from onContentChanged, so it comes after setContentView and is added again
 * if the content is replaced, unless a subclass turns showRecordingMiniBar off.
 */
package com.bravavio.aiows.android.base

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.SessionExpiryUiRuntime
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.Mr20ModeFeedbackEvents
import com.bravavio.aiows.android.box.device.showRecordingModeSuccess
import com.bravavio.aiows.android.common.utils.ActivityCollector
import com.bravavio.aiows.android.common.view.FigRecordingMiniBar
import com.bravavio.aiows.android.upgrade.StoreUpdatePlatformProvider
import kotlinx.coroutines.launch

open class BaseActivity : AppCompatActivity() {
    @Deprecated("Activity result bridge for the existing Play update API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on with this activity, whatever its request code.
        StoreUpdatePlatformProvider.platform
            .onActivityResult(this, requestCode, resultCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with removeActivity in onDestroy.
        ActivityCollector.addActivity(this)
        SessionExpiryUiRuntime.attach(this)

        // While resumed, show the MR20 mode-switch success feedback for the current device control session.
        lifecycleScope.launch {
            // Collection starts on each resume and is cancelled on pause, so only the resumed
            // activity shows feedback.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Mr20ModeFeedbackEvents.events.collect { feedback ->
                    val ble = BleDeviceManager.getInstance(applicationContext)
                    // Feedback is shown only if its session equals the current device control
                    // session; feedback from an older session is ignored.
                    if (feedback.session == ble.currentDeviceControlSession()) {
                        showRecordingModeSuccess(this@BaseActivity, this@BaseActivity, feedback.mode)
                    }
                }
            }
        }

        // Set transparent status and navigation bars
        enableEdgeToEdge(
            SystemBarStyle.light(0x00000000, 0x00000000),
            SystemBarStyle.light(0x00000000, 0x00000000),
        )
    }

    /**
     * Adds the floating recording mini bar to the content root once, unless [showRecordingMiniBar] is false.
     */
    override fun onContentChanged() {
        super.onContentChanged()
        if (!showRecordingMiniBar) return
        val parent = findViewById<ViewGroup>(android.R.id.content) ?: return
        // The id check prevents a second bar when onContentChanged runs again on the same content
        // root.
        if (parent.findViewById<View>(R.id.recordingMiniBar) != null) return
        // Converts dp to pixels: at density 3.0 the 52 dp height is 156 px, 8 dp is 24 px and 88
        // dp is 264 px.
        val density = resources.displayMetrics.density
        val bar = FigRecordingMiniBar(this).apply {
            id = R.id.recordingMiniBar
        }
        // Default position: bottom-end.
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            (52 * density).toInt(),
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            marginEnd = (8 * density).toInt()
            bottomMargin = (88 * density).toInt()
        }
        parent.addView(bar, lp)
        // Offset the bar by the system bar / IME insets so it stays above whichever is
        // larger, plus the base margins.
        ViewCompat.setOnApplyWindowInsetsListener(bar) { v, insets ->
            val types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            // Bars and keyboard are asked for together, so the bottom inset is the larger of the
            // navigation bar and the IME.
            val safe = insets.getInsets(types)
            val baseEnd = (8 * density).toInt()
            val baseBottom = (88 * density).toInt()
            (v.layoutParams as? FrameLayout.LayoutParams)?.let { p ->
                val desiredEnd = baseEnd + safe.right
                val desiredBottom = baseBottom + safe.bottom
                // Params are reassigned only when a margin changes, because assigning them
                // requests a new layout. At density 3.0 with a 48 px navigation bar, bottomMargin
                // becomes 264 + 48 = 312.
                if (p.marginEnd != desiredEnd || p.bottomMargin != desiredBottom) {
                    p.marginEnd = desiredEnd
                    p.bottomMargin = desiredBottom
                    v.layoutParams = p
                }
            }
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }
    }

    /**
     * Read only in onContentChanged; subclasses return false to keep the bar off their screens.
     */
    protected open val showRecordingMiniBar: Boolean get() = true

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters after super.onDestroy, matching addActivity in onCreate.
        ActivityCollector.removeActivity(this)
    }
}
