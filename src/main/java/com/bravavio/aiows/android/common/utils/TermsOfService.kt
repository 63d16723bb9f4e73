/*
 * Opens the terms page at a URL that LegalPageUrl.resolve builds from the API base URL, the page
 * name "terms" and the current language tag. It first tries the in-app WebPageActivity, then an
 * ACTION_VIEW intent for a system browser, and shows an error toast only when both throw.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.web.WebPageActivity

/**
 * 用户协议 in-app 打开入口。
 *
 * - URL 由 [LegalPageUrl.resolve] 按当前语言派生
 * - 在 in-app 内置 WebView([WebPageActivity])打开
 * - 失败时 fallback 到系统浏览器;再失败 toast 提示
 */
object TermsOfService {

    private const val TAG = "TermsOfService"

    /**
     * 按当前语言解析的用户协议 URL。
     */
    fun url(): String = LegalPageUrl.resolve(ApiClient.BASE_URL, "terms", ApiClient.currentLanguageTag())

    /**
     * in-app 打开。
     *
     * - 打开失败 → 系统浏览器兜底
     * - 系统浏览器也失败 → toast
     */
    fun open(context: Context) {
        try {
            WebPageActivity.start(
                context = context,
                url = url(),
                title = context.getString(R.string.settings_terms_of_service)
            )
            // Returning here skips the browser fallback once the in-app page has started.
            return
        } catch (e: Exception) {
            Log.w(TAG, "in-app open failed, fallback to browser: ${e.javaClass.simpleName}")
        }

        try {
            // url() is computed again here rather than reused from the first attempt.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url()))
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "open failed: ${e.javaClass.simpleName}")
            // Reached only after both the in-app and the browser attempts have thrown.
            ToastHelper.showError(context, R.string.settings_privacy_policy_open_failed)
        }
    }
}
