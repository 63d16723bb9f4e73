/*
 * Builds the home-screen firmware prompt controller. An offer appears only when the account epoch
 * is open, the bound device is the available firmware target, and releases for "mcu" or "wifi" are
 * ready. The offer lambda recomputes the offer each time it is asked. The open lambda recomputes
 * it with pendingOnly before launching the upgrade screen. Each computation may first force an
 * update check through refresh.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceFirmwareEntry
import com.bravavio.aiows.android.box.device.FirmwareUpgradeActivity
import com.bravavio.aiows.android.box.ota.FirmwareHomePromptOffer
import com.bravavio.aiows.android.box.ota.FirmwareHomePromptReceiptStore
import com.bravavio.aiows.android.box.ota.FirmwareReleaseContext
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker
import com.bravavio.aiows.android.common.network.ApiClient

internal object HomeFirmwarePromptRuntime {
    fun create(
        context: Context,
        manager: BleDeviceManager,
        eligible: () -> Boolean,
        focused: () -> Boolean
    ): HomeFirmwarePromptController {
        // Last release context seen while eligible, kept across calls by the closure, so refresh
        // runs only when the context changes and not on every offer.
        var releaseContext: FirmwareReleaseContext? = null
        val store = FirmwareHomePromptReceiptStore.open(context)

        // pendingOnly = true skips the receipt filter, used when re-validating a captured offer
        fun currentOffer(pendingOnly: Boolean = false): FirmwareHomePromptOffer? {
            val epoch = AccountEpochGates.get(context).snapshot()
            // A missing or blank owner fingerprint yields no offer, because every receipt is built
            // with the owner.
            val owner = epoch.ownerFingerprint?.takeIf(String::isNotBlank) ?: return null
            if (epoch.state != AccountEpochGate.State.OPEN) return null
            val current = FirmwareReleaseContext.current(manager) ?: return null
            if (eligible()) {
                if (current != releaseContext) {
                    releaseContext = current
                    refresh(manager)
                }
            }
            // Only the device whose ref equals the available target for this epoch generation can
            // be prompted; any other target returns null.
            if (DeviceFirmwareEntry.availableTarget(context, manager, epoch.generation) != current.session.ref) {
                return null
            }
            if (!FirmwareUpdateChecker.promptReady()) return null
            val active = manager.boundDevicesState.value
                .devices.singleOrNull { it.ref == current.session.ref }
                ?: return null
            val available = listOf("mcu", "wifi")
                .mapNotNull(FirmwareUpdateChecker::availablePromptRelease)
            // Receipts combine the base URL, owner, device type and normalized MAC, so the same
            // release gives different receipts for another account or device.
            val releases = if (pendingOnly) available else store.pending(available) { release ->
                release.receipt(ApiClient.BASE_URL, owner, current.deviceType, current.session.ref.normalizedMac)
            }
            if (releases.isEmpty()) return null
            // For example, the device name followed by one line per release: the component label,
            // two spaces, then the version.
            val message = context.getString(active.displayNameRes) + '\n' + releases.joinToString("\n") { release ->
                "${context.getString(if (release.component == "mcu") R.string.firmware_component_mcu else R.string.firmware_component_wifi)}  ${release.version}"
            }
            val receipts = releases.map { release ->
                release.receipt(ApiClient.BASE_URL, owner, current.deviceType, current.session.ref.normalizedMac)
            }
            return FirmwareHomePromptOffer(receipts, message, current.session.toString())
        }

        return HomeFirmwarePromptController(
            context = context,
            receipts = store,
            offer = { currentOffer() },
            eligible = eligible,
            hasWindowFocus = focused,
            open = { captured ->
                val current = currentOffer(pendingOnly = true)
                if (
                    current != null &&
                    current.target == captured.target &&
                    captured.receiptKeys.isNotEmpty() &&
                    current.receiptKeys.containsAll(captured.receiptKeys)
                ) {
                    // Reached only if the captured offer has receipt keys, the same target, and
                    // every one of its keys is still in the current offer.
                    FirmwareUpgradeActivity.start(context)
                }
            }
        )
    }

    /**
     * Forces a check for each component with a non-blank version; does nothing when there is no
     * release context.
     */
    fun refresh(manager: BleDeviceManager) {
        FirmwareReleaseContext.current(manager)?.let { context ->
            listOf("mcu", "wifi")
                .forEach { component ->
                    context.version(component)
                        .takeIf(String::isNotBlank)
                        ?.let { FirmwareUpdateChecker.maybeCheck(component, it, force = true) }
                }
        }
    }
}
