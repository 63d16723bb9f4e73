/*
 * Builds the privacy-policy URL from the API base URL, the page name and the language tag, then
 * opens it in the in-app web page, falling back to the browser and then to an error toast.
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
 * 隐私政策跳转辅助。
 *
 * <p>URL 由 LegalPageUrl 按 base host + 当前语言拼出.
 */
object PrivacyPolicy {

    private const val TAG = "PrivacyPolicy"

    /** 当前语言对应的隐私政策 URL. */
    fun url(): String = LegalPageUrl.resolve(
        ApiClient.BASE_URL,
        "privacy",
        ApiClient.currentLanguageTag(),
    )

    /** 打开隐私政策页面。优先应用内 WebView，失败则回退浏览器。 */
    fun open(context: Context) {
        try {
            WebPageActivity.start(
                context,
                url(),
                context.getString(R.string.settings_privacy_policy),
            )
        } catch (e: Exception) {
            Log.w(TAG, "in-app open failed, fallback to browser: ${e.javaClass.simpleName}")
            try {
                // url() is built again here, from the language tag current at this point.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url())))
            } catch (e2: Exception) {
                Log.w(TAG, "open failed: ${e2.javaClass.simpleName}")
                // Reached only when both the in-app page and the browser intent throw.
                ToastHelper.showError(context, R.string.settings_privacy_policy_open_failed)
            }
        }
    }
}
