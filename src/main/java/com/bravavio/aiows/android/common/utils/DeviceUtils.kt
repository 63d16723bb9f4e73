/*
 * Returns a per-device ID, trying OAID first, then ANDROID_ID, then a random UUID kept in the
 * private "device_id" preferences so later calls return the same value.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils

import java.util.UUID

object DeviceUtils {
    fun getStableDeviceId(context: Context): String {
        // 优先OAID（需OAID SDK接入），当前返回null
        val oaid = fetchOAID(context)
        if (!TextUtils.isEmpty(oaid)) return oaid!!

        // 硬件ID Android ID（重置恢复出厂设置会变）
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!TextUtils.isEmpty(androidId)) return androidId

        // 软件UUID（App重装会变）
        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        var uuid = prefs.getString("device_uuid", null)
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString()
            // apply() writes asynchronously; the new UUID is returned at once without waiting for
            // the write.
            prefs.edit().putString("device_uuid", uuid).apply()
        }
        return uuid ?: ""
    }

    private fun fetchOAID(context: Context): String? = null
}
