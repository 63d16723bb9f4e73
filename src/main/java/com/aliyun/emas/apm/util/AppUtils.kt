/*
 * Reads the host app's version code and version name from the PackageInfo of its own package.
 */
package com.aliyun.emas.apm.util

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import androidx.annotation.RequiresApi

object AppUtils {
    /**
     * Needs API 28 for getLongVersionCode; toInt keeps only the low 32 bits of that long value.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun getVersionCode(context: Context): Int {
        val packInfo: PackageInfo =
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
        return packInfo.getLongVersionCode().toInt()
    }

    fun getVersionName(context: Context): String {
        val packInfo: PackageInfo =
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
        // A null versionName yields "0.0".
        return packInfo.versionName ?: "0.0"
    }
}
