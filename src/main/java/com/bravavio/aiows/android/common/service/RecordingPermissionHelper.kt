package com.bravavio.aiows.android.common.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object RecordingPermissionHelper {
    /** True when the app may record from the microphone; it asks for nothing. */
    fun checkRecordingPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
}
