package com.bravavio.aiows.android.upgrade

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Helpers for APK installation. Wraps [PackageManager] and [FileProvider] calls.
 */
object ApkInstaller {

    /** Compute the lowercase hex MD5 of [file]. */
    @Throws(IOException::class)
    fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // InputStream.read returns -1 at end of stream; a zero count also ends the loop.
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking turns each signed byte into 0..255, so -1 becomes "ff", not "ffffffff"; 16
        // digest bytes give 32 hex characters.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Whether the system currently allows this app to request package installs.
     */
    fun canInstall(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Whether `android.permission.REQUEST_INSTALL_PACKAGES` is declared in the
     * host app's own manifest, as reported by [readRequestedPermissions].
     *
     * Any [Throwable] thrown by the reader is treated as "declared".
     */
    fun isSelfInstallDeclared(
        readRequestedPermissions: () -> Array<String>?
    ): Boolean = try {
        // A null permission array compares unequal to true, so it counts as not declared.
        readRequestedPermissions()?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
    } catch (_: Throwable) {
        // Treat failed lookups as "declared".
        true
    }

    /** Real-host convenience wrapper around [isSelfInstallDeclared]. */
    fun isSelfInstallDeclared(context: Context): Boolean =
        isSelfInstallDeclared {
            // The Int-flags overload of getPackageInfo is deprecated on newer API levels but still
            // answers here.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            ).requestedPermissions
        }

    /**
     * Open the system self-install grant flow. Tries the canonical
     * [Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES] first, then falls back
     * progressively to package-detail / global settings pages. Returns true
     * once one of them could be started.
     */
    fun requestInstallPermission(context: Context): Boolean {
        val pkgUri = Uri.parse("package:${context.packageName}")
        val candidates = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkgUri),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri),
            Intent(Settings.ACTION_SETTINGS)
        )
        for (intent in candidates) {
            // addFlags changes the Intent itself. NEW_TASK lets a non-Activity context start it,
            // and runCatching turns a missing handler into a move to the next candidate.
            val startedOk = runCatching {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            if (startedOk) return true
            // Try next candidate if any throw.
        }
        // Reached only when every candidate threw, including the plain settings screen.
        return false
    }

    /**
     * Hand [apkFile] off to the system package installer.
     */
    fun installApk(context: Context, apkFile: File) {
        // This authority has to match the FileProvider in the manifest. getUriForFile throws
        // IllegalArgumentException for a file outside its configured paths.
        val authority = context.packageName + ".fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, apkFile)
        // The read grant lets the installer open the content URI, which it could not read
        // otherwise.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
