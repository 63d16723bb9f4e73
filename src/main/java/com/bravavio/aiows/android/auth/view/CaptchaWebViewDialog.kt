/*
 * Shows a title-less dialog that loads the bundled captcha page in a WebView and turns what the
 * page reports into one Result<String> for the caller. The caller builds it with newInstance and
 * must assign onResult before the view is created. The prefix, scene id and UI language reach the
 * page as query parameters. Page callbacks, the close button, back-press cancel and dismiss all go
 * through the shared resolved flag, so only the first outcome handled is delivered.
 */
package com.bravavio.aiows.android.auth.view

import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import androidx.fragment.app.DialogFragment
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.localization.UiLanguages
import com.bravavio.aiows.android.databinding.DialogCaptchaWebviewBinding

/**
 * Dialog that hosts the captcha H5 page (assets/captcha.html).
 *
 * The page talks back through `webView.addJavascriptInterface(bridge, "HeraCaptcha")` with
 * `@JavascriptInterface` methods `onVerified(token: String)` and `onFailure(reason: String)`.
 *
 * Safety:
 * - Bridge callbacks are forwarded to the main thread before invoking [onResult].
 * - [onResult] is set to null after the first invocation so duplicated callbacks are ignored.
 * - Token is never logged in full.
 */
class CaptchaWebViewDialog : DialogFragment() {
    companion object {
        const val TAG = "CaptchaWebViewDialog"
        private const val ARG_PREFIX = "arg_prefix"
        private const val ARG_SCENE_ID = "arg_scene_id"
        private const val JS_INTERFACE_NAME = "HeraCaptcha"

        /**
         * The arguments bundle survives fragment recreation, but onResult does not, so a recreated
         * dialog has no callback and onViewCreated dismisses it at once.
         */
        fun newInstance(prefix: String, sceneId: String): CaptchaWebViewDialog {
            return CaptchaWebViewDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_PREFIX, prefix)
                    putString(ARG_SCENE_ID, sceneId)
                }
            }
        }
    }

    private var binding: DialogCaptchaWebviewBinding? = null

    /** One-shot result callback. Invoked at most once. */
    var onResult: ((Result<String>) -> Unit)? = null

    /**
     * Set on the main thread by resolveOnMain, onCancel and onDismiss, and checked before each
     * delivery so that any later outcome is dropped.
     */
    @Volatile
    private var resolved = false

    // ---- DialogFragment lifecycle ----

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touches outside do not cancel, so only the close button, back, or a page callback ends
        // the dialog.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val metrics = resources.displayMetrics
        // The width is 88% of the screen, truncated: a 1080 px screen gives 950 px (950.4). The
        // height follows the content.
        val widthPx = (metrics.widthPixels * 0.88f).toInt()
        dialog?.window?.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Dims what is behind the dialog to half; the attributes are assigned back to the window
        // so the change applies.
        dialog?.window?.let { window ->
            dialog?.window?.attributes?.let { attrs ->
                attrs.dimAmount = 0.5f
                window.attributes = attrs
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Kept until onDestroyView, which destroys the WebView and clears this reference.
        val b = DialogCaptchaWebviewBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (onResult == null) {
            // Without a callback there is nobody to deliver the result to.
            dismissAllowingStateLoss(); return
        }
        // Missing arguments become empty strings and are still sent in the URL.
        val prefix = requireArguments().getString(ARG_PREFIX).orEmpty()
        val sceneId = requireArguments().getString(ARG_SCENE_ID).orEmpty()

        val b = binding ?: return
        b.captchaClose.setOnClickListener {
            // Treat user-initiated dismiss as cancellation.
            dismissAllowingStateLoss()
        }

        // JavaScript must be on, or the page cannot call the bridge.
        b.captchaWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        b.captchaWebView.setBackgroundColor(0xFFFFFFFF.toInt())
        b.captchaWebView.isVerticalScrollBarEnabled = false
        b.captchaWebView.isHorizontalScrollBarEnabled = false
        b.captchaWebView.overScrollMode = View.OVER_SCROLL_NEVER

        // Registered before loadUrl so the interface exists when the page's scripts run; the page
        // must call it by this name.
        b.captchaWebView.addJavascriptInterface(JsBridge(), JS_INTERFACE_NAME)

        val lang = UiLanguages
            .orFallback(AppLocaleResolver.uiLanguage())
            .captchaLanguage
        // Uri.encode percent-encodes prefix and sceneId, so characters such as & or = cannot split
        // the query; prefix "a b" becomes "a%20b". lang is appended as it is.
        val url = "file:///android_asset/captcha.html" +
            "?prefix=${Uri.encode(prefix)}&sceneId=${Uri.encode(sceneId)}&lang=$lang"
        // Logs only the length of sceneId, not its value.
        Log.d(TAG, "Loading captcha html, sceneId.len=${sceneId.length}, lang=$lang")
        b.captchaWebView.loadUrl(url)
    }

    // ---- Internal helpers ----

    private inner class JsBridge {
        /**
         * WebView calls these methods on a background thread, not the main thread. A token that is
         * empty or only whitespace is reported as CaptchaTokenEmpty instead of success.
         */
        @JavascriptInterface
        fun onVerified(token: String) {
            if (token.isBlank()) {
                Log.w(TAG, "onVerified received empty token")
                resolveOnMain(Result.failure(CaptchaLauncher.CaptchaTokenEmpty))
                return
            }
            Log.d(TAG, "onVerified received, len=${token.length}")
            resolveOnMain(Result.success(token))
        }

        @JavascriptInterface
        fun onFailure(reason: String) {
            // The page's reason is logged in full and wrapped in CaptchaLoadFailed.
            Log.w(TAG, "Captcha H5 failure: $reason")
            resolveOnMain(Result.failure(CaptchaLauncher.CaptchaLoadFailed(reason)))
        }
    }

    /**
     * If the fragment has no activity, the result is dropped and resolved stays false. resolved is
     * set before the callback and the dismiss run, so the onDismiss that follows finds it set and
     * adds no CaptchaCancelled.
     */
    private fun resolveOnMain(result: Result<String>) {
        val activityRef = activity ?: return
        activityRef.runOnUiThread {
            if (resolved) return@runOnUiThread
            resolved = true
            onResult?.invoke(result)
            onResult = null
            dismissAllowingStateLoss()
        }
    }

    /**
     * Back or cancel reports CaptchaCancelled only if nothing was delivered yet; setting the flag
     * stops the later onDismiss from reporting a second time.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (!resolved) {
            resolved = true
            onResult?.invoke(Result.failure(CaptchaLauncher.CaptchaCancelled))
            onResult = null
        }
    }

    /**
     * Handles every other dismissal, including the close button, by reporting CaptchaCancelled.
     * After resolveOnMain has run, it does nothing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!resolved) {
            resolved = true
            onResult?.invoke(Result.failure(CaptchaLauncher.CaptchaCancelled))
            onResult = null
        }
    }

    /**
     * The WebView is stopped, the bridge removed and the page blanked before destroy, so the page
     * can make no further bridge calls. Clearing binding drops the view reference.
     */
    override fun onDestroyView() {
        binding?.captchaWebView?.apply {
            stopLoading()
            removeJavascriptInterface(JS_INTERFACE_NAME)
            loadUrl("about:blank")
            destroy()
        }
        binding = null
        super.onDestroyView()
    }
}
