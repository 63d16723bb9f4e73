/*
 * Decides whether the app was installed by the Play store by checking the installer package name
 * against two known names. The Context overload reads that name with the PackageManager call that
 * suits the API level.
 */
package com.bravavio.aiows.android.upgrade

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object InstallSourceResolver {
    const val PLAY_STORE_PACKAGE = "com.android.vending"

    private const val PLAY_LEGACY_INSTALLER_PACKAGE = "com.google.android.feedback"

    private val PLAY_INSTALLER_PACKAGES = setOf(
        PLAY_STORE_PACKAGE,
        PLAY_LEGACY_INSTALLER_PACKAGE,
    )

    /**
     * A null installer gives false. Any exception thrown by the reader makes the result true.
     */
    fun isFromPlayStore(
        readInstallerPackage: () -> String?,
    ): Boolean = runCatching {
        readInstallerPackage() in PLAY_INSTALLER_PACKAGES
    }.getOrDefault(true)

    fun isFromPlayStore(context: Context): Boolean = isFromPlayStore {
        val pm: PackageManager = context.packageManager
        val packageName = context.packageName
        // getInstallSourceInfo is used from API 30 (R) on. Older devices use the deprecated
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(packageName)
        }
    }
}
