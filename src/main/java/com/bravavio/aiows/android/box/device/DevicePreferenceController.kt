/*
 * Drives the screen where, after pairing, the user picks how the device's recordings are imported,
 * and saves that choice against the device's binding id. bind validates the account epoch and
 * binding, restores flags and the form draft, fills the form, and wires the header, listeners and
 * flow collectors. The start button may pass through a delete confirmation and then reaches
 * commitAndFinish, which may configure a fresh gateway and suspend a pairing catalog before saving
 * on the IO dispatcher. finishOriginalJourney then either hands the catalog token and
 * deferred-import flag to the cellular opt-in screen or releases them; saveState and destroy carry
 * or release them when the screen rotates or ends.
 */
package com.bravavio.aiows.android.box.device

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnAttach
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.cellular.CellularUploadEntry
import com.bravavio.aiows.android.box.device.cellular.CellularUploadOptInActivity
import com.bravavio.aiows.android.box.device.prodemo.ProOnboardingSetup
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDevicePreferenceBinding
import com.bravavio.aiows.android.home.view.HomeActivity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the first-pairing import-preference form. Callbacks recheck that the
 * original account epoch is still open before they touch any state.
 */
internal class DevicePreferenceController(
    private val host: BaseActivity,
    private val binding: ActivityDevicePreferenceBinding,
    private val boundDevice: DeviceRef,
    private val pairingEpoch: Long,
    private val returnToHome: Boolean,
    private val freshGatewayBinding: FreshCardGatewayBinding? = null
) {
    /**
     * True while renderSaving shows a stage; it blocks further clicks and saves and disables back
     * navigation.
     */
    private var saving: Boolean = false
    private var confirmDialog: FigDialog? = null
    /**
     * Set in destroy so that late callbacks and coroutines see originalAccountIsOpen as false.
     */
    private var destroyed: Boolean = false
    /**
     * Set only after bind passes every check; while it is null, saveState, the start button and
     * commitAndFinish do nothing.
     */
    private var bindingId: Int? = null
    /**
     * Once true, the form is never saved again; the start button then only leaves the gateway
     * warning.
     */
    private var importCommitted: Boolean = false
    private var gatewayUnconfirmed: Boolean = false
    /**
     * True when automatic import must wait for the cellular opt-in screen instead of being started
     * right after the save.
     */
    private var deferredPairingImport = false
    /**
     * Token from suspending the pairing catalog; this controller must release it or hand it to the
     * opt-in screen.
     */
    private var pairingCatalogToken: UUID? = null
    /**
     * Records whether the last saveState wrote the token, so destroy can leave it for the restored
     * instance.
     */
    private var catalogTokenSaved: Boolean = false

    /**
     * Open means this controller and its activity are alive, the account gate is OPEN, and the
     * gate generation still equals the epoch captured at pairing.
     */
    private fun originalAccountIsOpen(): Boolean {
        val gate = AccountEpochGates.get(host).snapshot()
        return !destroyed &&
            !host.isFinishing &&
            !host.isDestroyed &&
            gate.state == AccountEpochGate.State.OPEN &&
            gate.generation == pairingEpoch
    }

    /**
     * Order matters: validate account and binding, restore saved flags, prepare the store, fill
     * and restore the form, then attach listeners and collectors.
     */
    fun bind(savedInstanceState: Bundle?) {
        if (!originalAccountIsOpen()) {
            host.finish()
            return
        }
        // No binding id for this device and epoch means there is nothing to configure, so the
        // screen closes.
        val safeBinding = BleDeviceManager.getInstance(host)
            .automaticImportBindingId(boundDevice, pairingEpoch)
        if (safeBinding == null) {
            host.finish()
            return
        }
        // A missing key reads as -1 and a stored 0 also fails takeIf, so both become null and
        // count as a fresh start.
        val restoredBinding = savedInstanceState
            ?.getInt(STATE_BINDING_ID, -1)
            ?.takeIf { it > 0 }
        // Saved state from a different binding must not be applied to this one, so the screen
        // closes instead.
        if (restoredBinding != null && restoredBinding != safeBinding) {
            host.finish()
            return
        }
        bindingId = safeBinding
        // Flags are restored only when the saved id matches, which also guarantees
        // savedInstanceState is non-null here.
        if (restoredBinding == safeBinding) {
            importCommitted = savedInstanceState
                ?.getBoolean(STATE_IMPORT_COMMITTED) ?: false
            gatewayUnconfirmed = savedInstanceState
                ?.getBoolean(STATE_GATEWAY_UNCONFIRMED) ?: false
            deferredPairingImport = savedInstanceState
                ?.getBoolean(STATE_DEFERRED_PAIRING_IMPORT) ?: false
            pairingCatalogToken = savedInstanceState
                ?.getString(STATE_PAIRING_CATALOG_TOKEN)
                ?.let { UUID.fromString(it) }
        }
        if (!importCommitted) {
            val pending = DeviceAutoImportStore.preferenceReviewPending(
                boundDevice,
                pairingEpoch
            )
            // A pending review of null or false both lead to prepareNewDevice; its failure only
            // shows a toast and the form still loads.
            if (pending != true &&
                !DeviceAutoImportStore.prepareNewDevice(boundDevice, pairingEpoch)
            ) {
                ToastHelper.showMessage(
                    host,
                    R.string.device_pref_import_save_failed
                )
            }
        }

        // Stops the form's own view-state saving, so its draft comes back only through the
        // binding-checked bundle keys below.
        binding.settingsFields.setSaveFromParentEnabled(false)
        val choices = DeviceAutoImportStore.pairingChoices(
            boundDevice,
            pairingEpoch,
            safeBinding
        )
        binding.settingsFields.choices = choices
        // A missing axis key falls back to the store's choice, and a missing edited-axes count
        // reads as 0.
        savedInstanceState?.takeIf {
            restoredBinding == safeBinding
        }?.let { saved ->
            binding.settingsFields.restoreDraft(
                RecordingImportChoices(
                    automatic = saved.getBoolean(
                        STATE_AUTOMATIC_IMPORT,
                        choices.automatic
                    ),
                    localOnly = saved.getBoolean(
                        STATE_LOCAL_ONLY,
                        choices.localOnly
                    ),
                    deleteAfterImport = saved.getBoolean(
                        STATE_RETENTION,
                        choices.deleteAfterImport
                    )
                ),
                saved.getInt(STATE_EDITED_AXES)
            )
        }

        val deviceProfile = DeviceUiProfileRegistry.profileFor(boundDevice.type)
        renderBindingWelcome()
        // Redraws the header whenever the bound device list changes, because the model may arrive
        // after bind.
        host.lifecycleScope.launch {
            BleDeviceManager.getInstance(host).boundDevicesState.collect {
                if (originalAccountIsOpen()) renderBindingWelcome()
            }
        }
        renderDeviceArtwork(
            binding.successHeader.ivSuccessDeviceArtwork,
            deviceProfile.artwork,
            R.drawable.ic_onboarding_hera_card
        )

        binding.backBtn.setOnClickListener { host.finish() }
        host.onBackPressedDispatcher.addCallback(host, blockBackWhileSaving)
        binding.btnPrimary.setOnClickListener { onStartClicked() }
        if (importCommitted && gatewayUnconfirmed) renderGatewayWarning()
        applyWindowInsets()

        // Store changes refresh the form only while the manager still reports the same binding id
        // captured here.
        host.lifecycleScope.launch {
            DeviceAutoImportStore.preferenceChanges.collect {
                if (!originalAccountIsOpen()) return@collect
                val currentBinding = currentBindingId() ?: return@collect
                if (currentBinding != safeBinding) return@collect
                binding.settingsFields.hydrateChoices(
                    DeviceAutoImportStore.pairingChoices(
                        boundDevice,
                        pairingEpoch,
                        safeBinding
                    )
                )
            }
        }
    }

    /**
     * Uses peekInstance rather than getInstance, so a manager that does not exist yields null and
     * callers bail out.
     */
    private fun currentBindingId(): Int? =
        BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(boundDevice, pairingEpoch)

    private fun renderBindingWelcome() {
        val manager = BleDeviceManager.getInstance(host)
        val profile = DeviceUiProfileRegistry.profileFor(boundDevice.type)
        // The model is null unless the state is Ready and a summary matches both type and MAC,
        // ignoring case.
        val model = (manager.boundDevicesState.value as? BoundDevicesState.Ready)
            ?.devices
            ?.firstOrNull { summary ->
                summary.ref?.type == boundDevice.type &&
                    summary.fullMac.equals(boundDevice.normalizedMac, ignoreCase = true)
            }
            ?.model
        val isCardPro = model == DeviceModel.HERA_CARD_PRO

        // The tutorial needs a known model; while it is null the tutorial stays hidden.
        binding.modeTutorial.root.visibility =
            if (profile.showHardwareModeTutorial && model != null) View.VISIBLE else View.GONE
        binding.successHeader.tvSuccessTitle.setText(
            when {
                isCardPro -> R.string.pro_binding_success_title
                // With the model still unknown on a tutorial-capable profile, a generic connection
                // title is shown until the state update redraws.
                model == null && profile.showHardwareModeTutorial ->
                    R.string.device_connection_success_title
                else -> profile.bindingSuccessTitleRes
            }
        )
        binding.modeTutorial.upDirection.isVisible = isCardPro
        binding.modeTutorial.downDirection.isVisible = isCardPro
        binding.modeTutorial.upModeTitle.setText(
            if (isCardPro) R.string.pro_binding_mode_record else R.string.mode_room_title
        )
        binding.modeTutorial.upModeHint.setText(
            if (isCardPro) R.string.pro_binding_mode_up else R.string.mode_room_hint
        )
        binding.modeTutorial.downModeTitle.setText(
            if (isCardPro) R.string.pro_binding_mode_agent else R.string.mode_call_title
        )
        binding.modeTutorial.downModeHint.setText(
            if (isCardPro) R.string.pro_binding_mode_down else R.string.mode_call_hint
        )
    }

    /**
     * Nothing is written when bind bailed out, so a restored instance finds no binding id and
     * starts fresh.
     */
    fun saveState(outState: Bundle) {
        val stateBindingId = bindingId ?: return
        val choices = binding.settingsFields.choices
        outState.putInt(STATE_BINDING_ID, stateBindingId)
        outState.putBoolean(STATE_IMPORT_COMMITTED, importCommitted)
        outState.putBoolean(STATE_GATEWAY_UNCONFIRMED, gatewayUnconfirmed)
        outState.putBoolean(STATE_DEFERRED_PAIRING_IMPORT, deferredPairingImport)
        // Updated on every save, so it is false again once the token has been cleared.
        catalogTokenSaved = pairingCatalogToken != null
        pairingCatalogToken?.let {
            outState.putString(STATE_PAIRING_CATALOG_TOKEN, it.toString())
        }
        outState.putInt(STATE_EDITED_AXES, binding.settingsFields.editedAxes)
        outState.putBoolean(STATE_AUTOMATIC_IMPORT, choices.automatic)
        outState.putBoolean(STATE_LOCAL_ONLY, choices.localOnly)
        outState.putBoolean(STATE_RETENTION, choices.deleteAfterImport)
    }

    /**
     * Starts disabled; renderSaving enables it while saving so that back presses are swallowed.
     */
    private val blockBackWhileSaving =
        object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = Unit
        }

    private fun applyWindowInsets() {
        // The base paddings are read once, so every inset dispatch adds to the originals; for
        // example, a top of 8 plus a status bar of 24 stays 32 each time, not 56.
        val toolbarTop = binding.toolbar.paddingTop
        val bottomActionsBottom = binding.bottomActions.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                toolbarTop + systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom
            )
            binding.bottomActions.setPadding(
                binding.bottomActions.paddingLeft,
                binding.bottomActions.paddingTop,
                binding.bottomActions.paddingRight,
                bottomActionsBottom + systemBars.bottom
            )
            insets
        }
        // Insets are only dispatched to attached views, so the request waits for attachment.
        binding.main.doOnAttach { ViewCompat.requestApplyInsets(it) }
    }

    /**
     * Ignores the click unless the binding captured in bind is still current and no save is
     * running.
     */
    private fun onStartClicked() {
        val safeBinding = bindingId ?: return
        if (!originalAccountIsOpen()) return
        val currentBinding =
            currentBindingId() ?: return
        if (currentBinding != safeBinding || saving) return
        // After a commit, the button only leaves the gateway warning; with no warning, a click
        // does nothing.
        if (importCommitted) {
            if (gatewayUnconfirmed) finishOriginalJourney()
            return
        }
        val choices = binding.settingsFields.choices
        // Confirmation is skipped only when the stored choices already delete after import and a
        // retention confirmation exists for this device and epoch.
        val retentionConfirmed =
            DeviceAutoImportStore.pairingChoices(
                boundDevice,
                pairingEpoch,
                safeBinding
            ).deleteAfterImport &&
                DeviceRecordingRetentionStore.confirmation(
                    boundDevice,
                    pairingEpoch
                ) != null
        // For example, with delete-after-import off the save runs at once; turning it on with no
        // stored confirmation shows the dialog first.
        if (!choices.deleteAfterImport || retentionConfirmed) {
            commitAndFinish(choices)
            return
        }

        val activeDialog = confirmDialog
        // Only one confirmation dialog may be open at a time.
        if (activeDialog?.isShowing == true) return
        // The primary action saves the choices captured at click time; dismissing clears the
        // reference so a later click can reopen it.
        confirmDialog = FigDialog.Builder(host)
            .setTitle(R.string.recording_import_delete_confirm_title)
            .setMessage(R.string.recording_import_delete_confirm_desc)
            .setPrimaryAction(R.string.device_retention_confirm_enable) {
                commitAndFinish(choices)
            }
            .setSecondaryAction(R.string.cancel)
            .setOnDismissListener { confirmDialog = null }
            .show()
    }

    /**
     * All guards are checked again because the dialog action can run long after the click.
     */
    private fun commitAndFinish(choices: RecordingImportChoices) {
        val safeBinding = bindingId ?: return
        if (!originalAccountIsOpen()) return
        val currentBinding =
            currentBindingId() ?: return
        if (currentBinding != safeBinding || importCommitted || saving) return
        // The first label says the card is being checked only when a fresh gateway receipt belongs
        // to this binding.
        renderSaving(
            if (freshGatewayBinding?.deviceId == safeBinding) {
                R.string.pro_pairing_gateway_checking_card
            } else {
                R.string.device_pairing_saving_import_preferences
            }
        )
        host.lifecycleScope.launch {
            run {
                val saved = try {
                    val gatewayConfirmed = provisionFreshGateway(safeBinding)
                    // Null means no gateway step applied, so only an explicit false sets the
                    // warning flag.
                    if (gatewayConfirmed == false) gatewayUnconfirmed = true
                    renderSaving(R.string.device_pairing_saving_import_preferences)
                    val cellular = BleDeviceManager.getInstance(host)
                    // The catalog is suspended only once per token and only for a cellular-capable
                    // target with the same device id; the token is later released on failure or
                    // handed on in finishOriginalJourney.
                    if (pairingCatalogToken == null &&
                        currentBindingId() == safeBinding
                    ) {
                        CellularUploadEntry.targetForMac(
                            cellular,
                            boundDevice.normalizedMac
                        )?.takeIf { it.deviceId == safeBinding }?.let {
                            pairingCatalogToken =
                                CardProPairingCatalogGate.suspend(
                                    boundDevice,
                                    pairingEpoch,
                                    safeBinding
                                )
                        }
                    }
                    // The save runs off the main thread, and its Boolean result becomes saved.
                    withContext(Dispatchers.IO) {
                        RecordingImportSettingsSave.save(
                            boundDevice,
                            pairingEpoch,
                            choices,
                            safeBinding
                        )
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so a closing lifecycle is not treated as a failed
                    // save; finally still runs.
                    throw error
                } catch (error: Exception) {
                    false
                } finally {
                    // Returns the UI to idle, but only while the controller may still touch it.
                    if (originalAccountIsOpen()) renderSaving(null)
                }
                // The account or binding may have changed during the suspension; the screen then
                // closes without committing, and destroy releases what finishing requires.
                if (!originalAccountIsOpen() ||
                    currentBindingId() != safeBinding
                ) {
                    host.finish()
                    return@launch
                }
                // The failure text is set after the finally block's renderSaving(null), which
                // would otherwise reset it; the form stays editable for another try.
                if (!saved) {
                    releasePairingCatalog()
                    binding.tvChangeLater.setText(R.string.device_pref_import_save_failed)
                    return@launch
                }
                importCommitted = true
                // With a cellular target, the automatic import is deferred to the opt-in screen;
                // otherwise the file sync coordinator is told now.
                if (choices.automatic) {
                    deferredPairingImport =
                        CellularUploadEntry.targetForMac(
                            BleDeviceManager.getInstance(host),
                            boundDevice.normalizedMac
                        ) != null
                    if (!deferredPairingImport) {
                        FileSyncCoordinator.getInstance(host)
                            .onPairingAutomaticImportConfirmed(
                                boundDevice,
                                pairingEpoch
                            )
                    }
                }
                // With the warning shown, the user stays here, and the next start click finishes
                // the journey through onStartClicked.
                if (gatewayUnconfirmed) renderGatewayWarning() else finishOriginalJourney()
            }
        }
    }

    /**
     * A null stage means idle; otherwise it is the string resource shown on the button. Each call
     * also resets the change-later text to its default.
     */
    private fun renderSaving(stage: Int?) {
        saving = stage != null
        blockBackWhileSaving.isEnabled = saving
        binding.backBtn.isEnabled = !saving
        binding.btnPrimary.isEnabled = !saving
        binding.btnPrimary.setText(stage ?: R.string.device_pref_start)
        binding.settingsFields.setEditingEnabled(!saving)
        binding.preferenceProgress.visibility =
            if (saving) View.VISIBLE else View.GONE
        binding.tvChangeLater.visibility =
            if (saving) View.GONE else View.VISIBLE
        binding.tvChangeLater.setText(R.string.device_pref_change_later)
    }

    /**
     * Leaves saving false, so the primary button stays enabled and acts as the exit.
     */
    private fun renderGatewayWarning() {
        binding.btnPrimary.setText(R.string.pro_onboarding_later)
        binding.settingsFields.setEditingEnabled(false)
        binding.tvChangeLater.setText(R.string.pro_pairing_gateway_unconfirmed)
    }

    /**
     * Returns null when no gateway step applies, true when configuration is confirmed or the model
     * has no cellular upload, and false on any failure or timeout.
     */
    private suspend fun provisionFreshGateway(safeBinding: Int): Boolean? {
        val receipt = freshGatewayBinding ?: return null
        if (receipt.deviceId != safeBinding) return null
        val processor = DeviceBindingProcessor.getInstance(host)
        // After this admission, the 25 s block below always reaches finishFreshCardGateway unless
        // a cancellation is rethrown.
        if (!processor.admitsFreshCardGateway(receipt)) return null
        val manager = BleDeviceManager.getInstance(host)
        // The session and client are captured before waiting, so the later check detects a
        // reconnect or a client swap during the catalog wait.
        val expectedSession =
            manager.currentDeviceControlSession()?.takeIf { session ->
                session.ref.type == boundDevice.type &&
                    session.ref.normalizedMac == boundDevice.normalizedMac &&
                    session.accountEpoch == pairingEpoch
            }
        val expectedClient = manager.bleClient
        // Caps the whole step at 25 s, with the catalog wait limited to 3 s inside it; an overall
        // timeout yields null, which becomes false.
        val confirmed = withTimeoutOrNull(25_000L) {
            try {
                val catalogTimeout = 3_000L
                val target = withTimeoutOrNull(catalogTimeout) {
                    awaitPairingCatalogDevice(
                        manager.boundDevicesState,
                        manager.boundDevices,
                        manager.activeDeviceRef,
                        manager.accountDeviceBindingStatus,
                        boundDevice,
                        safeBinding,
                        pairingEpoch
                    )
                } ?: return@withTimeoutOrNull false
                // Models without cellular upload need no gateway configuration, so they count as
                // confirmed.
                if (!target.model.supportsCellularUpload) {
                    return@withTimeoutOrNull true
                }
                val capableTarget = CellularUploadEntry.targetOf(target, true)
                    ?: return@withTimeoutOrNull false
                // The client is compared by identity, so a new client object aborts even if it is
                // equal.
                if (expectedSession == null ||
                    expectedClient == null ||
                    manager.currentDeviceControlSession() != expectedSession ||
                    manager.bleClient !== expectedClient
                ) {
                    return@withTimeoutOrNull false
                }
                // use closes the setup after configuring, and the configure result becomes the
                // confirmed value.
                renderSaving(R.string.pro_pairing_gateway_configuring)
                ProOnboardingSetup(host, capableTarget)
                    .use { setup ->
                        setup.configureFreshPairingGateway(
                            receipt,
                            expectedClient to expectedSession.transportEpoch
                        )
                    }
            } catch (error: TimeoutCancellationException) {
                // An inner timeout counts as unconfirmed unless this scope itself was cancelled
                ensureActive()
                false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                false
            }
        } ?: false
        processor.finishFreshCardGateway(receipt)
        return confirmed
    }

    /**
     * With a cellular target, the token and deferred flag go to the opt-in screen and are cleared
     * here, so this controller's destroy neither releases nor starts them.
     */
    private fun finishOriginalJourney() {
        val freshCard = CellularUploadEntry.targetForMac(
            BleDeviceManager.getInstance(host),
            boundDevice.normalizedMac
        )
        if (freshCard != null) {
            host.startActivity(
                CellularUploadOptInActivity.createIntent(
                    host,
                    freshCard,
                    returnToHome,
                    pairingEpoch = pairingEpoch,
                    deferredPairingImport = deferredPairingImport,
                    pairingCatalogToken = pairingCatalogToken
                )
            )
            deferredPairingImport = false
            pairingCatalogToken = null
        } else {
            // Without a cellular target, this screen is the last one to hold the token and the
            // deferred import, so it releases them before finishing.
            releasePairingFileChecks()
            if (returnToHome) {
                host.startActivity(HomeActivity.navIntent(host, "home"))
            }
        }
        host.finish()
    }

    /**
     * Runs at most once per deferred flag; the coordinator is told only if the binding is still
     * current.
     */
    private fun releaseDeferredPairingImport() {
        if (!deferredPairingImport) return
        deferredPairingImport = false
        if (bindingId != null && currentBindingId() == bindingId) {
            FileSyncCoordinator.getInstance(host)
                .onPairingAutomaticImportConfirmed(boundDevice, pairingEpoch)
        }
    }

    /**
     * The token is cleared before the release attempt, so a second call returns false. The result
     * is true only when a gate release returned true.
     */
    private fun releasePairingCatalog(): Boolean {
        val safeBinding = pairingCatalogToken ?: return false
        pairingCatalogToken = null
        val safeDevice = bindingId ?: return false
        return CardProPairingCatalogGate.release(
            boundDevice,
            pairingEpoch,
            safeDevice,
            safeBinding
        )
    }

    /**
     * A deferred import takes priority; otherwise a successful catalog release tells the
     * coordinator that the deferred catalog is ready.
     */
    private fun releasePairingFileChecks() {
        val releasedCatalog = releasePairingCatalog()
        if (deferredPairingImport) {
            releaseDeferredPairingImport()
        } else if (releasedCatalog && bindingId != null) {
            FileSyncCoordinator.getInstance(host)
                .onPairingCatalogReadyDeferred(
                    boundDevice,
                    pairingEpoch,
                    bindingId!!
                )
        }
    }

    /**
     * Finishing releases everything, which may start the deferred import; a plain destroy that is
     * not a configuration change only gives back the catalog, unless saved state carries it; a
     * rotation keeps both so the saved state can carry them over.
     */
    fun destroy() {
        if (host.isFinishing) {
            releasePairingFileChecks()
        } else if (!host.isChangingConfigurations && !catalogTokenSaved) {
            releasePairingCatalog()
        }
        // Set after the releases above, which still need bindingId and the current state.
        destroyed = true
        confirmDialog?.dismiss()
        confirmDialog = null
    }

    /**
     * Bundle keys for saveState and bind; the form's three choices, edited axes and controller
     * flags each use their own key.
     */
    private companion object {
        const val STATE_BINDING_ID = "preference_binding_id"
        const val STATE_IMPORT_COMMITTED = "preference_import_committed"
        const val STATE_GATEWAY_UNCONFIRMED = "preference_gateway_unconfirmed"
        const val STATE_DEFERRED_PAIRING_IMPORT = "preference_deferred_pairing_import"
        const val STATE_PAIRING_CATALOG_TOKEN = "preference_pairing_catalog_token"
        const val STATE_AUTOMATIC_IMPORT = "automatic_import_selection"
        const val STATE_LOCAL_ONLY = "local_only_selection"
        const val STATE_RETENTION = "retention_delete_after_sync"
        const val STATE_EDITED_AXES = "preference_edited_axes"
    }
}
