/*
 * Answers web page resource requests, such as camera or microphone access, by denying each one.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/**
 * 拒绝网页的资源授权请求。
 */
private class DenyPermissionWebChromeClient : WebChromeClient() {
    /**
     * 拒绝网页的资源授权请求
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }
}
