/*
 * Checks and requests what BLE scanning and connecting need on the phone: the runtime permissions
 * for the running SDK level, the Bluetooth adapter switch, and location services before Android
 * 12. isReadyForBle joins the three checks in that order. The request methods open system dialogs
 * or settings screens. Starts that return a result need an Activity context; with any other
 * context, requestPermissions does nothing and the other starts add FLAG_ACTIVITY_NEW_TASK. The
 * permission outcome arrives in the host's result callback, and handlePermissionResult handles
 * only calls carrying REQUEST_CODE_BLE_PERMISSIONS.
 */
package com.bravavio.aiows.android.box.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Bluetooth permissions, the Bluetooth switch and (before Android 12) location services, which
 * the recorder needs for scanning and connecting.
 */
class PermissionManager(private val context: Context) {

    /**
     * These request codes let the host tell this class's permission and enable-Bluetooth results
     * apart from its own.
     */
    companion object {
        const val REQUEST_CODE_BLE_PERMISSIONS = 1001
        const val REQUEST_CODE_ENABLE_BLUETOOTH = 1002
    }

    /** The runtime permissions BLE scanning and connecting need on this Android version. */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, scanning and connecting each have their own runtime permission, and
            // location is not requested.
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Before Android 12, BLE scan results need fine location.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasAllPermissions(): Boolean = getMissingPermissionsToRequest().isEmpty()

    fun getMissingPermissionsToRequest(): Array<String> =
        requiredPermissions().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

    fun requestPermissions() {
        // A non-Activity context can't show the permission dialog, so the call returns silently.
        val activity = context as? Activity ?: return
        val missing = getMissingPermissionsToRequest()
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE_BLE_PERMISSIONS)
    }

    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ) {
        if (requestCode != REQUEST_CODE_BLE_PERMISSIONS) return
        // The platform delivers empty result arrays when the request is interrupted, so that case
        // counts as denied, as does any single refusal.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) onGranted() else onDenied()
    }

    /** True when the system will no longer show the dialog for any of [denied]. */
    fun isPermanentlyDenied(denied: Collection<String>): Boolean {
        val activity = context as? Activity ?: return false
        // The rationale check is false both after the user chose not to be asked again and for a
        // permission never requested yet. Either case in [denied] makes the result true. Without
        // an Activity the result is false.
        return denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    fun isBluetoothEnabled(): Boolean =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled == true

    /** Location services are needed for BLE scans before Android 12 only. */
    fun needsLocationService(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    fun isLocationEnabled(): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return manager.isLocationEnabled
    }

    /** Permissions granted, Bluetooth on, and location on where the platform needs it. */
    fun isReadyForBle(): Boolean =
        hasAllPermissions() && isBluetoothEnabled() && (!needsLocationService() || isLocationEnabled())

    fun buildBluetoothEnableIntent(): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

    fun buildAppSettingsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun requestBluetoothEnable() {
        val intent = buildBluetoothEnableIntent()
        val activity = context as? Activity
        try {
            if (activity != null) {
                activity.startActivityForResult(intent, REQUEST_CODE_ENABLE_BLUETOOTH)
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: SecurityException) {
            context.startActivity(buildAppSettingsIntent())
        }
    }

    fun requestLocationEnable() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Starting an activity from a non-Activity context needs a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
