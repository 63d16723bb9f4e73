/*
 * Shows one web page in a WebView inside an Activity, taking the URL and title from Intent extras
 * that the companion start method sets. onCreate reads the URL, sets up system-bar insets and back
 * handling, configures the WebView, and calls loadPage, which the retry button also calls. The
 * loading view is hidden by whichever comes first: progress reaching 100 or onPageFinished. A
 * failed main-frame load shows the error layout instead. Links to the page's host or its
 * subdomains stay in the WebView; every other navigation goes to an external app. Each lifecycle
 * override wraps its super call in matching ActivityInjector pre and post hooks.
 */
package com.bravavio.aiows.android.common.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding

import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityWebPageBinding

/**
 * 通用内嵌 WebView 页面 Activity
 *
 * ## 调用示例
 * ```
 * WebPageActivity.start(context, url, title)
 * ```
 *
 */
class WebPageActivity : BaseActivity() {

    /**
     * Inflated before the URL check, so it is set even when onCreate returns early; the other
     * lifecycle methods still check isInitialized before using it.
     */
    private lateinit var binding: ActivityWebPageBinding
    /**
     * Set once in onCreate and loaded again unchanged by each retry.
     */
    private var pageUrl = ""
    // 主域，用于判定站内跳转
    private var allowedHost = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        binding = ActivityWebPageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string, and isBlank also treats a whitespace-only URL
        // as missing.
        pageUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (pageUrl.isBlank()) {
            // 兜底：缺少 URL 时直接关闭
            Log.w(TAG, "missing EXTRA_URL, finish")
            finish()
            // The early return still calls the post-created hook, so every pre hook has a matching
            // post hook.
            ActivityInjector.onActivityPostCreated(this)
            return
        }

        // 主域：用 Uri.host 提取后，外链逻辑里同主域子域（www.xxx.com）也算站内
        allowedHost = Uri.parse(pageUrl).host.orEmpty()
        binding.titleText.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        // 让出系统栏空间：toolbar 加 top，WebView 加 bottom
        val toolbarPadTop = binding.toolbar.paddingTop
        // Both base paddings are read once, outside the listener, so each inset pass adds to the
        // layout's own padding rather than to the last result; with a toolbar top padding of 8 and
        // a 24 px status bar, the top stays 32 on every pass.
        val webBottomPad = binding.webView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarPadTop + bars.top)
            binding.webView.updatePadding(bottom = webBottomPad + bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Going through the dispatcher lets the back button use the same WebView-history logic as
        // the system back gesture.
        binding.backBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // 重试：收起错误页并重新加载本页 URL
        binding.btnRetry.setOnClickListener { loadPage() }

        // WebView 内可回退则回退，否则关闭页面
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack()
                } else {
                    // The callback disables itself before dispatching again; otherwise the
                    // dispatcher would call this same callback and never reach the next handler,
                    // which closes the page.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        with(binding.webView) {
            settings.apply {
                javaScriptEnabled = true
                // 显式启用 DOM storage（默认 false）
                domStorageEnabled = true
                // 关闭 file / content 访问和缩放
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(false)
                loadWithOverviewMode = true
                useWideViewPort = true
            }
            // 白色背景，避免加载前黑屏；禁用过度滚动效果
            setBackgroundColor(Color.WHITE)
            overScrollMode = View.OVER_SCROLL_NEVER
            // pageClient and progressClient are declared lower in the class, but property
            // initializers run when the object is constructed, so both are set before onCreate.
            webViewClient = pageClient
            webChromeClient = progressClient
        }
        binding.loadingView.setLoadingText(R.string.loading)
        loadPage()
        ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * 开始加载（首次进入和点击重试都走这里）：
     * 收起错误页 → 显示加载动画 → [WebView.loadUrl]。
     */
    private fun loadPage() {
        binding.errorLayout.isVisible = false
        binding.loadingView.show()
        binding.webView.loadUrl(pageUrl)
    }

    /**
     * 关闭加载动画。进度到 100% 或页面 [WebViewClient.onPageFinished] 任一触发都会调用。
     */
    private fun hideLoading() = binding.loadingView.hide()

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        if (::binding.isInitialized) {
            binding.webView.onResume()
        }
        ActivityInjector.onActivityPostResumed(this)
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        if (::binding.isInitialized) {
            binding.webView.onPause()
        }
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)
    }

    /** 彻底释放 WebView，防止停留在 Activity 里导致泄漏。*/
    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        if (::binding.isInitialized) {
            with(binding.webView) {
                // The WebView stops loading, is removed from its parent, and is loaded with a
                // blank page before destroy() is called on it.
                stopLoading()
                (parent as? ViewGroup)?.removeView(this)
                loadUrl("about:blank")
                destroy()
            }
        }
        super.onDestroy()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)
    }

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        ActivityInjector.onActivityPostStarted(this)
    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        ActivityInjector.onActivityPostStopped(this)
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val TAG = "WebPageActivity"

        /**
         * The literal keys must match EXTRA_URL and EXTRA_TITLE, because onCreate reads the extras
         * through those constants.
         */
        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebPageActivity::class.java)
                    .putExtra("extra_url", url)
                    .putExtra("extra_title", title)
            )
        }
    }

    /** 页面事件：拦截外链 + 主资源错误 / 加载完成 → 产品风格错误页。*/
    private val pageClient = object : WebViewClient() {
        // 外链兜底：站内 host 自己加载；http/https 站外和自定义 scheme
        // 一律交给系统外部应用（浏览器 / 地图 / Play 商店 / tel 等）。
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            if (uri.scheme == "http" || uri.scheme == "https") {
                val host = uri.host
                if (host != null && (host == allowedHost || host.endsWith(".$allowedHost"))) return false
            }
            // Both branches return true, so the WebView never loads a link that leaves the site,
            // even when no app can open it and only an error toast appears.
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "no handler for scheme=${uri.scheme}")
                ToastHelper.showError(this@WebPageActivity, R.string.settings_privacy_policy_open_failed)
                true
            }
        }

        // 页面完成的后置钩子，作为兜底关闭加载动画（进度到 100% 是主路径，见 progressClient）。
        override fun onPageFinished(view: WebView, url: String) {
            // This covers pages whose progress callback never reports 100.
            hideLoading()
        }

        // 仅主资源(main frame)失败才弹错误页；子资源失败忽略。
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failed images, scripts and iframes do not replace a page that has otherwise loaded.
            if (!request.isForMainFrame) return
            Log.w(TAG, "main frame load failed: ${error.errorCode}")
            // 主资源失败：关掉加载动画，改显产品风格错误页（带重试）。
            hideLoading()
            // The progress bar is hidden here because a failed load may never reach 100, which is
            // when onProgressChanged would hide it.
            binding.progressBar.isGone = true
            binding.errorLayout.isVisible = true
        }
    }

    private val progressClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The bar is shown only while progress is below 100, so it reappears when a later
            // navigation starts from a lower value.
            binding.progressBar.progress = newProgress
            binding.progressBar.isVisible = newProgress < 100
            // 进度到 100% 时关闭加载动画。
            if (newProgress >= 100) hideLoading()
        }
    }
}
