/*
 * Edits the recording import settings (automatic import, local-only, delete after import) for one
 * recording device under one account epoch. onCreate resolves the device from a bound-details
 * target, or else from plain extras and the active device. It closes the screen unless the account
 * gate is open and its generation equals the route epoch. Two coroutines then keep the screen
 * consistent: one reloads the fields when stored preferences change, and the other closes the
 * screen once the device or epoch stops matching. confirmAndSave and save re-run scopeValid before
 * writing, and save checks it again before finishing.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceRecordingRetentionBinding
import kotlinx.coroutines.launch

class DeviceRecordingRetentionActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceRecordingRetentionBinding
    private lateinit var device: DeviceRef
    /**
     * Null means plain-route mode, where the screen follows the active device instead of the bound
     * devices list.
     */
    private var boundTarget: BoundDeviceDetailsTarget? = null
    /**
     * Stays -1 until onCreate copies the validated epoch here; every later scope check compares it
     * with the gate's current generation.
     */
    private var epoch = -1L
    /**
     * Blocks a second save while one is running and keeps the bound-mode collector from
     * re-enabling the button mid-save.
     */
    private var saving = false
    /**
     * Held so repeated taps do not open a second dialog and so onDestroy can dismiss it.
     */
    private var confirmation: FigDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val routeIntent = intent
        boundTarget = routeIntent.boundDetails("recording_settings.target")
        // An intent that carries the bound-target epoch key but yields no readable target closes
        // here instead of falling back to the active device.
        if (routeIntent.hasExtra("recording_settings.target.epoch") && boundTarget == null) {
            finish()
            return
        }
        // A bound target must name a recording device; otherwise the screen closes.
        val routeDevice = boundTarget
            ?.let { target -> DeviceType.fromApiValue(target.rawDeviceType)?.takeIf { it.isRecordingDevice }?.let { DeviceRef(target.normalizedMac, it) } }
            ?: boundTarget?.let {
                finish(); return
            }
        // Local copy gives the lambdas below a stable, smart-castable value rather than the
        // mutable property.
        val boundTarget = boundTarget
        val current = BleDeviceManager.getInstance(this).activeDeviceRef.value
        // Without a bound target, the active device is used only if it is a recording device;
        // otherwise the screen closes.
        device = routeDevice ?: current?.takeIf { it.type.isRecordingDevice } ?: run {
            finish()
            return
        }
        val snapshot = AccountEpochGates.get(this).snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN) {
            finish()
            return
        }
        // A bound target's epoch wins; otherwise a missing EXTRA_EPOCH defaults to the current
        // generation, e.g. generation 7 with no extra passes, while an extra of 6 closes the
        // screen below.
        epoch = boundTarget?.accountEpoch ?: routeIntent.getLongExtra(EXTRA_EPOCH, snapshot.generation)
        if (epoch != snapshot.generation) {
            finish()
            return
        }
        val routeMac = routeIntent.getStringExtra(EXTRA_MAC)
        // The type default only matters when EXTRA_MAC is present but the type extra is missing:
        // the device's own apiValue then matches, while a null apiValue compared with
        // Int.MIN_VALUE closes the screen.
        val routeType = routeIntent.getIntExtra(EXTRA_TYPE, device.type.apiValue ?: Int.MIN_VALUE)
        if (routeMac != null && (device.normalizedMac != routeMac || device.type.apiValue != routeType)) {
            finish()
            return
        }

        binding = ActivityDeviceRecordingRetentionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Bundle.getBoolean never yields null, so the store fallbacks apply only when there is no
        // saved state; a recreated screen keeps the unsaved edits, and automatic import defaults
        // to false when no explicit choice is stored.
        binding.settingsFields.choices = RecordingImportChoices(
            automatic = savedInstanceState?.getBoolean(STATE_AUTOMATIC)
                ?: DeviceAutoImportStore.explicitChoice(device, epoch) ?: false,
            localOnly = savedInstanceState?.getBoolean(STATE_LOCAL)
                ?: DeviceAutoImportStore.readLocalOnly(device, epoch),
            deleteAfterImport = savedInstanceState?.getBoolean(STATE_DELETE)
                ?: DeviceRecordingRetentionStore.readConfirmed(device, epoch).deleteAfterSync,
        )
        if (savedInstanceState != null) binding.settingsFields.restoreDraft(binding.settingsFields.choices)
        binding.backBtn.setOnClickListener { finish() }
        binding.saveSettings.setOnClickListener { confirmAndSave() }
        // Base paddings are read once, so each inset dispatch adds the bars to the original
        // padding instead of stacking; with a top of 16 and a 24 bar, top stays 40 on every pass.
        val baseTop = binding.toolbar.paddingTop
        val baseBottom = binding.saveActions.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(binding.toolbar.paddingLeft, baseTop + bars.top, binding.toolbar.paddingRight, binding.toolbar.paddingBottom)
            binding.saveActions.setPadding(binding.saveActions.paddingLeft, binding.saveActions.paddingTop, binding.saveActions.paddingRight, baseBottom + bars.bottom)
            insets
        }

        // Reloads all three fields from the stores on each preference change, but only while the
        // device and epoch are still in scope.
        lifecycleScope.launch {
            DeviceAutoImportStore.preferenceChanges.collect {
                if (scopeValid()) {
                    binding.settingsFields.hydrateChoices(
                        RecordingImportChoices(
                            automatic = DeviceAutoImportStore.explicitChoice(device, epoch) ?: false,
                            localOnly = DeviceAutoImportStore.readLocalOnly(device, epoch),
                            deleteAfterImport = DeviceRecordingRetentionStore.readConfirmed(device, epoch).deleteAfterSync,
                        ),
                    )
                }
            }
        }
        // In bound mode the screen closes when the gate closes, the epoch moves, or a Ready state
        // no longer resolves the target; non-Ready states leave it open and only refresh the save
        // button. In plain mode any change of active device closes it.
        lifecycleScope.launch {
            if (boundTarget != null) {
                BleDeviceManager.getInstance(this@DeviceRecordingRetentionActivity)
                    .boundDevicesState
                    .collect { state ->
                        val current = AccountEpochGates.get(this@DeviceRecordingRetentionActivity).snapshot()
                        if (current.state != AccountEpochGate.State.OPEN || current.generation != epoch) {
                            finish()
                            return@collect
                        }
                        if (state is BoundDevicesState.Ready && boundTarget?.resolve(state, epoch) == null) {
                            finish()
                            return@collect
                        }
                        binding.saveSettings.isEnabled = !saving && scopeValid()
                    }
            } else {
                BleDeviceManager.getInstance(this@DeviceRecordingRetentionActivity)
                    .activeDeviceRef
                    .collect { if (it != device) finish() }
            }
        }
    }

    /**
     * True only while the activity is alive, the gate is open on the same epoch, and the device is
     * still the active one (plain mode) or the target resolves to it and matches the
     * automatic-import binding (bound mode).
     */
    private fun scopeValid(): Boolean {
        val snapshot = AccountEpochGates.get(this).snapshot()
        if (
            isFinishing ||
            isDestroyed ||
            snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.generation != epoch
        ) return false
        val manager = BleDeviceManager.getInstance(this)
        val boundTarget = boundTarget
        if (boundTarget == null) return manager.activeDeviceRef.value == device
        val resolved = boundTarget.resolve(manager.boundDevicesState.value, epoch)
        return resolved?.ref == device && boundTarget.matchesPreferenceBinding(
            manager.boundDevicesState.value,
            epoch,
            manager.automaticImportBindingId(device, epoch),
        )
    }
    /**
     * Enabling deletion needs a one-time confirmation per device and epoch; a null stored
     * confirmation means it has not been given. The choices are captured at tap time, so edits
     * made while the dialog is open are not saved.
     */
    private fun confirmAndSave() {
        if (saving || !scopeValid()) return
        val choices = binding.settingsFields.choices
        if (
            choices.deleteAfterImport &&
            DeviceRecordingRetentionStore.confirmation(device, epoch) == null
        ) {
            // A tap while the dialog is already showing is ignored instead of stacking a second
            // one.
            if (confirmation?.isShowing == true) return
            confirmation = FigDialog.Builder(this)
                .setTitle(R.string.recording_import_delete_confirm_title)
                .setMessage(R.string.recording_import_delete_confirm_desc)
                .setPrimaryAction(
                    R.string.device_retention_confirm_enable,
                    onClick = { save(choices) },
                )
                .setSecondaryAction(R.string.cancel)
                .setOnDismissListener { confirmation = null }
                .show()
            return
        }
        save(choices)
    }

    private fun save(choices: RecordingImportChoices) {
        // Checked again because the dialog's confirm click can arrive after the scope has changed.
        if (saving || !scopeValid()) return
        saving = true
        binding.saveSettings.isEnabled = false
        lifecycleScope.launch {
            // An exception counts as a failed save and takes the same toast path.
            val ok = runCatching {
                RecordingImportSettingsSave.save(device, epoch, choices, boundTarget?.deviceId)
            }
                .getOrDefault(false)
            // Cleared before the scope check so the flag is not left set; if the scope is gone the
            // button stays disabled and the collectors close the screen.
            saving = false
            if (!scopeValid()) return@launch
            binding.saveSettings.isEnabled = true
            if (!ok) {
                ToastHelper.showMessage(this@DeviceRecordingRetentionActivity, R.string.device_pref_import_save_failed)
                return@launch
            }
            if (scopeValid()) {
                // The file sync coordinator is told only when automatic import was chosen, after a
                // successful save.
                if (choices.automatic) {
                    FileSyncCoordinator.getInstance(this@DeviceRecordingRetentionActivity)
                        .onPairingAutomaticImportConfirmed(device, epoch)
                }
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // binding is uninitialized when onCreate returned early through finish, so nothing is
        // saved then.
        if (::binding.isInitialized) {
            val choices = binding.settingsFields.choices
            outState.putBoolean(STATE_AUTOMATIC, choices.automatic)
            outState.putBoolean(STATE_LOCAL, choices.localOnly)
            outState.putBoolean(STATE_DELETE, choices.deleteAfterImport)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Dismissed here so the dialog does not outlive the activity window.
        confirmation?.dismiss()
        confirmation = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_MAC = "settings_mac"
        private const val EXTRA_TYPE = "settings_type"
        private const val EXTRA_EPOCH = "settings_epoch"
        private const val STATE_AUTOMATIC = "automatic"
        private const val STATE_LOCAL = "local"
        private const val STATE_DELETE = "delete"

        /**
         * Builds the plain route, checked in onCreate against the active recording device by MAC,
         * type and epoch.
         */
        fun createIntent(
            context: Context,
            device: DeviceRef,
            epoch: Long,
        ): Intent = Intent(context, DeviceRecordingRetentionActivity::class.java)
            .putExtra(EXTRA_MAC, device.normalizedMac)
            .putExtra(EXTRA_TYPE, device.type.apiValue)
            .putExtra(EXTRA_EPOCH, epoch)

        /**
         * Builds the bound-device route, whose target is read back under the same key in onCreate.
         */
        internal fun forBoundDevice(context: Context, target: BoundDeviceDetailsTarget): Intent =
            Intent(context, DeviceRecordingRetentionActivity::class.java).putBoundDetails(
                target,
                "recording_settings.target",
            )
    }
}
