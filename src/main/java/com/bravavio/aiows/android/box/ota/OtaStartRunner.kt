/*
 * Starts one OTA run for a session and turns unexpected exceptions into a pre-burn failure. With
 * no Actions image it delegates to controller.runOta and works out whether a same-version reflash
 * is allowed. With an image it runs runActionsOta and stops the foreground service afterwards.
 * Cancellation passes through; any other exception triggers safeRestoreOnUnexpected and a
 * FAILED_PRE_BURN emission.
 */
package com.bravavio.aiows.android.box.ota

import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.common.network.bean.FirmwareLatest
import java.util.concurrent.CancellationException

/** Runs one OTA start for a session: the Actions image path when an image is given, else the framed transfer. */
internal class OtaStartRunner(
    private val actionsImage: CardProActionsOta.Image?,
    private val controller: OtaController,
    private val ble: BleClient,
    private val session: DeviceSession,
    private val firmware: ByteArray,
    private val targetVersion: String,
    private val requestHighPriority: Boolean,
    private val release: FirmwareLatest?,
    private val debugProbe: Boolean,
    private val source: FirmwareReleaseContext?,
    private val debugAllowSameVersionReflash: Boolean,
) {
    @Suppress("ThrowsCount", "LongMethod")
    suspend fun start() {
        try {
            val image = actionsImage
            if (image == null) {
                // Server authorization needs the release flag, no debug probe and a known source;
                // the probe path is evaluated with debugBuild fixed to false.
                controller.runOta(
                    ble = ble,
                    firmware = firmware,
                    targetVersion = targetVersion,
                    requestHighPriority = requestHighPriority,
                    allowSameVersionOta = OtaPreflight.allowsSameVersionReflash(
                        serverAuthorized = release?.allowSameVersionReflash == true &&
                            !debugProbe &&
                            source != null,
                        debugProbeAuthorized = OtaPreflight.allowsSameVersionProbe(
                            debugBuild = false,
                            mr20Probe = debugProbe,
                            requested = debugAllowSameVersionReflash,
                        ),
                    ),
                    isCurrentSession = {
                        controller.bleDeviceManager.currentDeviceControlSession() == session
                    },
                )
                // Only the Actions branch stops the foreground service here; this path returns
                // without doing so.
                return
            }
            // The foreground service is stopped whether or not the Actions transfer completes.
            try {
                controller.runActionsOta(ble, image, session)
            } finally {
                OtaForegroundService.stop(controller.appContext)
            }
            return
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed OTA.
            throw e
        } catch (e: Exception) {
            Log.e("OtaController", "", e)
            // Runs after the Actions finally block, so the service is already stopped before the
            // restore and the error emission.
            controller.safeRestoreOnUnexpected(ble)
            controller.emit(
                OtaStateMachine.Phase.FAILED_PRE_BURN,
                controller.text(R.string.wifi_ota_failed_internal),
                OtaController.MessageKind.ERROR,
            )
        }
    }
}
