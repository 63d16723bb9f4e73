/*
 * Builds one status snapshot for a given owner, collecting installation identity, privacy consent,
 * app and device details, diagnostics, environment and device connection into a
 * ClientStatusSample. Nearly every probe is wrapped in runCatching, so a failing system call turns
 * into an "unknown" value instead of an exception. The only case that drops the whole sample is an
 * installation id that does not parse as a UUID. The injected ClientLogRequestStore supplies the
 * owner's last log request. online() reuses the same network probe as the snapshot.
 */
package com.bravavio.aiows.android.common.clientstatus

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.core.content.ContextCompat

import com.bravavio.aiows.android.auth.InstallationId
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import com.bravavio.aiows.android.common.privacy.MainPrivacyConsentStore

import java.time.Instant
import java.util.UUID

internal class ClientStatusSampler(
    private val context: Context,
    private val requests: ClientLogRequestStore
) {
    fun sample(owner: ClientStatusOwner): ClientStatusSample? {
        // Parsing and re-formatting through UUID puts the id in canonical lowercase form; a
        // missing or malformed id makes sample return null.
        val installationId = runCatching { UUID.fromString(InstallationId.get(context)).toString() }.getOrNull() ?: return null
        // A failed read and an absent record are handled alike: both lead to privacy "unknown"
        // with all other fields null.
        val consent = runCatching { MainPrivacyConsentStore.get(context).record() }.getOrNull()
        val privacy = consent?.let {
            ClientStatusPrivacy(
                status = if (it.accepted) "accepted" else "not_accepted",
                policyVersion = it.version,
                decidedAt = Instant.ofEpochMilli(it.atMillis).toString(),
                source = it.source.name.lowercase()
            )
        } ?: ClientStatusPrivacy("unknown", null, null, null)
        val emasState = EmasDiagnostics.inventorySdkState()
        val app = ClientStatusApp(
            version = bounded("4.4.3", 32),
            build = bounded("4040303", 20),
            channel = "play".takeIf { it in setOf("cn", "play") } ?: "unknown",
            debugBuild = false,
            model = bounded("${Build.MANUFACTURER} ${Build.MODEL}".trim(), 80),
            osVersion = bounded("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", 64),
            language = language()
        )
        val diagnostics = ClientStatusDiagnostics(
            permission = MainPrivacyConsentStore.permission(context).name.lowercase(),
            sdk = emasState,
            restartRequired = emasState != "unknown" && EmasDiagnostics.needsRestart(),
            lastLogRequest = requests.read(owner)
        )
        val environment = environment()
        return ClientStatusSample(
            clientInstanceId = installationId,
            app = app,
            privacy = privacy,
            diagnostics = diagnostics,
            environment = environment,
            connection = connection(owner)
        )
    }

    /**
     * True for "wifi", "cellular" and "other", and false when the probe failed or found no active
     * network.
     */
    fun online(): Boolean = environment().network !in setOf("offline", "unknown")

    private fun environment(): ClientStatusEnvironment {
        val network = runCatching<Pair<String, Boolean?>> {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            // No active network is reported as "offline" with vpn false, while missing
            // capabilities give "unknown" with vpn null.
            val active = manager.activeNetwork ?: return@runCatching Pair("offline", false)
            val capabilities = manager.getNetworkCapabilities(active) ?: return@runCatching Pair("unknown", null)
            Pair(
                when {
                    // Wi-Fi is tested before cellular, so a network that has both transports is
                    // reported as "wifi".
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    else -> "other"
                },
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            )
        }.getOrDefault(Pair("unknown", null))
        // API 31 and later check BLUETOOTH_CONNECT; older releases check BLUETOOTH.
        val permission = permission(if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH)
        // The adapter is only queried once the permission is "granted"; any other permission
        // result leaves bluetooth "unknown".
        val bluetooth = if (permission != "granted") "unknown" else runCatching {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            when {
                adapter == null -> "unavailable"
                adapter.isEnabled -> "on"
                else -> "off"
            }
        }.getOrDefault("unknown")
        return ClientStatusEnvironment(network.first, network.second, permission, bluetooth, permission(Manifest.permission.RECORD_AUDIO))
    }

    /**
     * Any exception from the permission check gives "unknown" rather than "not_granted".
     */
    private fun permission(name: String) = runCatching {
        if (ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED) "granted"
        else "not_granted"
    }.getOrDefault("unknown")

    // Reports "connected" only when the live session and bound device belong to the owner's account generation.
    private fun connection(owner: ClientStatusOwner) = runCatching {
        // Without an existing manager instance the result is "unknown", and no other device state
        // is read.
        val manager = BleDeviceManager.peekInstance() ?: return@runCatching ClientStatusConnection("unknown", null)
        val session = manager.currentDeviceControlSession()
        val summary = manager.activeBoundSummary()
        if (
            session != null &&
            session.accountEpoch == owner.generation &&
            manager.boundDevicesState.value.accountEpoch == owner.generation &&
            summary != null &&
            summary.ref == session.ref &&
            !summary.bindingRecoveryPending &&
            !summary.accountUnbindPending &&
            summary.deviceId?.let { it > 0 } == true &&
            manager.currentDeviceControlSession() == session
        ) ClientStatusConnection("connected", summary.deviceId)
        else ClientStatusConnection(if (manager.activeDeviceConnectionState() == ConnectionState.DISCONNECTED) "disconnected" else "unknown", null)
    }.getOrDefault(ClientStatusConnection("unknown", null))

    private fun language() = ApiClient.currentLanguageTag()

    /**
     * Trims the value and turns blank input into null, then counts code points rather than chars.
     * If the value is over the limit, it is cut at the code-point offset, so a surrogate pair is
     * never split. For example, an 85-code-point model with limit 80 keeps its first 80 code
     * points.
     */
    private fun bounded(value: String, limit: Int): String? = value.trim().ifEmpty { null }?.takeIf { it.codePointCount(0, it.length) <= limit }
        ?: value.trim().ifEmpty { null }?.substring(0, value.trim().offsetByCodePoints(0, limit))
}
