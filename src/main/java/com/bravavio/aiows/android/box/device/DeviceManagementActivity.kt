/*
 * Shows the account's bound devices and routes row taps to details, Pro binding recovery,
 * account-unbind retry, active-device switching or reconnect. While started, it combines five
 * manager flows into a Snapshot, passes it through refreshOnFirmwareContext with the runtime
 * status, and renders loading, error, empty or list state. onResume and firmware-update events
 * also render, reading the same values directly. A pending post-unbind navigation, carried as an
 * account epoch through the intent or saved state, is offered the state on every render and may
 * send the user home. The epoch read in onCreate gates the firmware entry, details and recovery
 * actions.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.adapter.BoundDeviceAdapter
import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import com.bravavio.aiows.android.box.ota.FirmwareReleaseContext
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceManagementBinding
import com.bravavio.aiows.android.home.view.HomeActivity
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Lists the account-scoped bound devices and their ownership, firmware and switch state. */
class DeviceManagementActivity : BaseActivity() {
  private lateinit var binding: ActivityDeviceManagementBinding
  private lateinit var manager: BleDeviceManager
  private lateinit var adapter: BoundDeviceAdapter
  /**
   * Set only when an unbind hand-off epoch arrives. While it is not consumed, it is written to
   * saved state so recreation keeps it.
   */
  private var postUnbindNavigation: PostUnbindNavigation? = null
  private lateinit var switchConfirmation: DeviceSwitchConfirmation
  /**
   * Bound-device account epoch captured once in onCreate, with -1 before that. It is not refreshed
   * later, so firmware, details and recovery actions stay tied to the account current when the
   * screen opened.
   */
  private var detailsEntryEpoch = -1L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Saved state wins over launch extras, so after recreation the pending epoch comes from
    // onSaveInstanceState and not the original intent.
    val navigationState = savedInstanceState ?: intent.extras
    if (
      navigationState?.containsKey(EXTRA_UNBOUND_ACCOUNT_EPOCH) == true
    ) {
      postUnbindNavigation =
        PostUnbindNavigation(accountEpoch = navigationState.getLong(EXTRA_UNBOUND_ACCOUNT_EPOCH))
    }
    // Once read, the extra is dropped from the intent, leaving postUnbindNavigation and saved
    // state as its only holders.
    intent.removeExtra(EXTRA_UNBOUND_ACCOUNT_EPOCH)
    binding = ActivityDeviceManagementBinding.inflate(layoutInflater)
    setContentView(binding.root)
    manager = BleDeviceManager.getInstance(applicationContext)
    detailsEntryEpoch = manager.boundDevicesState.value.accountEpoch
    observeMr20RecordingNotices(binding.bondRecordingNotice, this, manager)
    switchConfirmation = DeviceSwitchConfirmation(this, this, manager)

    // Base paddings are read outside the listener so each insets pass adds bar sizes to the
    // original values; reading them inside would stack padding on every dispatch.
    val initialToolbarTop = binding.toolbar.paddingTop
    val initialBottomBottom = binding.bottomActions.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      binding.toolbar.updatePadding(top = initialToolbarTop + bars.top)
      binding.bottomActions.updatePadding(bottom = initialBottomBottom + bars.bottom)
      insets
    }

    adapter = BoundDeviceAdapter(
      ::openDevice,
      ::performDeviceAction,
      ::openFirmwareUpdate,
    )
    binding.deviceList.layoutManager = LinearLayoutManager(this)
    binding.deviceList.adapter = adapter
    binding.backButton.setOnClickListener { finish() }
    binding.addDeviceButton.setOnClickListener { showDeviceTypeChooser() }
    binding.retryButton.setOnClickListener { manager.getPairedDevice() }

    // Collection is cancelled on stop and restarted on start, so render from the flow runs only
    // while the screen is visible.
    lifecycleScope.launch {
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        combine(
          manager.boundDevicesState,
          manager.activeDeviceRef,
          manager.currentDevice,
          manager.connectionState,
          manager.switchState,
        ) { state, active, info, connection, switching ->
          Snapshot(state, active, info?.let(::refOf), connection, switching)
        }.refreshOnFirmwareContext(manager.deviceRuntimeStatus).collect { snapshot ->
          render(snapshot)
        }
      }
    }
  }

  /**
   * Every resume refreshes the paired-device list and, when a firmware context exists, checks both
   * "mcu" and "wifi" with that context's version for each.
   */
  override fun onResume() {
    super.onResume()
    manager.getPairedDevice()
    FirmwareReleaseContext.current(manager)?.let {
      listOf("mcu", "wifi").forEach { productId ->
        FirmwareUpdateChecker.maybeCheck(productId, it.version(productId), true)
      }
    }
    // Renders from current values right away instead of waiting for the combined flow to emit
    // again.
    renderCurrentState()
  }

  override fun onStart() {
    super.onStart()
    // Registered only between start and stop, matching the STARTED window of the flow collection.
    EventBusUtils.register(this)
  }

  override fun onStop() {
    EventBusUtils.unregister(this)
    super.onStop()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onFirmwareUpdateAvailable(
    @Suppress("UNUSED_PARAMETER") event: AppEvent.FirmwareUpdateAvailableEvent,
  ) {
    // The event's content is ignored; re-rendering recomputes firmwareUpdateTarget for the
    // adapter.
    renderCurrentState()
  }

  private fun renderCurrentState() {
    render(
      Snapshot(
        manager.boundDevicesState.value,
        manager.activeDeviceRef.value,
        manager.currentDevice.value?.let(::refOf),
        manager.connectionState.value,
        manager.switchState.value
      ),
    )
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    // With CLEAR_TOP and SINGLE_TOP from intentAfterUnbind, an existing instance receives the
    // epoch here. It is resolved against current state at once because no new flow emission is
    // guaranteed.
    if (intent.hasExtra(EXTRA_UNBOUND_ACCOUNT_EPOCH)) {
      postUnbindNavigation = PostUnbindNavigation(
        accountEpoch = intent.getLongExtra(EXTRA_UNBOUND_ACCOUNT_EPOCH, -1L),
      )
      intent.removeExtra(EXTRA_UNBOUND_ACCOUNT_EPOCH)
      continueAfterUnbind(manager.boundDevicesState.value)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Only an unconsumed navigation is saved; saving a consumed one would replay it after
    // recreation.
    postUnbindNavigation?.takeIf { !it.consumed }?.let {
      outState.putLong(EXTRA_UNBOUND_ACCOUNT_EPOCH, it.accountEpoch)
    }
    super.onSaveInstanceState(outState)
  }

  private fun render(snapshot: Snapshot) {
    val state = snapshot.state
    val ready = state as? BoundDevicesState.Ready
    // Empty and list visibility follow the rows chosen by ProBindingRecoveryRows.displayed, not
    // the raw device list.
    val displayed = ProBindingRecoveryRows.displayed(state)
    binding.loading.isVisible = state is BoundDevicesState.Loading
    binding.errorState.isVisible =
      state is BoundDevicesState.Unavailable
    binding.refreshErrorBanner.isVisible = ready?.refreshFailed == true
    binding.emptyCard.isVisible = ready != null && displayed.isEmpty()
    binding.deviceList.isVisible = ready != null && displayed.isNotEmpty()
    // Bottom actions hide only while loading. They stay visible with the error state, so
    // add-device and retry remain reachable.
    binding.bottomActions.isVisible = state !is BoundDevicesState.Loading
    adapter.submitSnapshot(
      devices = displayed,
      active = snapshot.active,
      transport = snapshot.transport,
      connectionState = snapshot.connection,
      switchState = snapshot.switching,
      firmwareUpdateTarget = firmwareUpdateTarget(),
    )
    // Runs on every render so a pending unbind navigation resolves as soon as the state allows.
    continueAfterUnbind(state)
  }

  private fun firmwareUpdateTarget() =
    DeviceFirmwareEntry.availableTarget(this, manager, detailsEntryEpoch)

  private fun openFirmwareUpdate(device: BoundDeviceSummary) {
    DeviceFirmwareEntry.open(this, device, manager, detailsEntryEpoch)
  }

  private fun continueAfterUnbind(state: BoundDevicesState) {
    when (postUnbindNavigation?.consume(state)) {
      PostUnbindNavigation.Destination.Home -> {
        startActivity(HomeActivity.navIntent(this, "home"))
        finish()
      }
      // Devices and no pending navigation both keep the user on this screen.
      PostUnbindNavigation.Destination.Devices,
      null -> Unit
    }
  }

  private fun openDevice(device: BoundDeviceSummary) {
    when {
      // Tapping a recovery row acts like its action button. Tapping an unbind-pending row does
      // nothing, so only the action retries the unbind.
      device.bindingRecoveryPending -> performDeviceAction(device)
      device.accountUnbindPending -> Unit
      else -> openBoundDeviceDetails(this, device, manager, detailsEntryEpoch)
    }
  }

  private fun performDeviceAction(device: BoundDeviceSummary) {
    if (device.bindingRecoveryPending) {
      // Despite its name, this holds the Ready state, or null for any other state.
      val accountEpoch = manager.boundDevicesState.value.let { it as? BoundDevicesState.Ready }
      // Zero or several matching candidates both give null, which leads to the unavailable toast.
      val recovery = accountEpoch?.proRecoveryCandidates
        ?.singleOrNull { it.device == device }
      val currentAccountEpoch = AccountEpochGates.get(this).snapshot()
      // All epochs must agree. For example, if the screen opened at 5 and a re-login moved the
      // gate to 6, this is false and a toast shows instead of continuing.
      val candidateIsCurrent =
        recovery != null && accountEpoch != null &&
          currentAccountEpoch.state == AccountEpochGate.State.OPEN &&
          currentAccountEpoch.generation == detailsEntryEpoch &&
          accountEpoch.accountEpoch == detailsEntryEpoch
      // The && short-circuits, so continueConnection runs only when candidateIsCurrent has proven
      // recovery non-null.
      val continued = candidateIsCurrent && ProBindingRecoveryRows.continueConnection(
        candidate = recovery!!,
        // Recovery is keyed by the bound endpoint MAC.
        current = DeviceBindingProcessor.getInstance(this)
          .currentState(device.fullMac),
        accountEpoch = currentAccountEpoch.generation,
      ) { handleBindingRecovery(requireNotNull(it.device.ref), it) }
      if (!continued) {
        ToastHelper.showMessage(
          this,
          getString(R.string.device_switch_target_unavailable),
          3000L,
        )
      }
      return
    }

    if (device.accountUnbindPending) {
      // This retry passes the current state's epoch, not detailsEntryEpoch.
      val accepted = DeviceBindingProcessor.getInstance(this)
        .retryAccountUnbind(
          device,
          manager.boundDevicesState.value.accountEpoch,
        )
      if (!accepted) {
        ToastHelper.showMessage(
          this,
          getString(R.string.device_account_unbind_retry_unavailable),
          3000L,
        )
      }
      return
    }

    // Rows without a ref have no switch or reconnect target.
    val ref = device.ref ?: return
    // A resumable binding takes priority over switching or reconnecting.
    if (handleBindingRecovery(ref)) return

    // A non-active device goes through switch confirmation; the active one gets a user-initiated
    // reconnect.
    if (ref != manager.activeDeviceRef.value) {
      switchTo(ref)
      return
    }

    when (manager.requestReconnectPairedDevice(userInitiated = true)) {
      ReconnectRequestResult.STARTED,
      ReconnectRequestResult.ALREADY_ACTIVE -> Unit
      ReconnectRequestResult.BLUETOOTH_OFF -> ToastHelper.showMessage(
        this,
        getString(R.string.ble_disabled_cannot_connect),
        2500L,
      )
      ReconnectRequestResult.PERMISSION_MISSING -> ToastHelper.showMessage(
        this,
        getString(R.string.ble_permission_denied_cannot_connect),
        2500L,
      )
      ReconnectRequestResult.NO_PAIRED_DEVICE -> ToastHelper.showMessage(
        this,
        getString(R.string.device_not_paired),
        2500L,
      )
    }
  }

  private fun handleBindingRecovery(
    target: DeviceRef,
    recovery: ProBindingRecoveryCandidate? = null,
  ): Boolean {
    val processor = DeviceBindingProcessor.getInstance(this)
    val state = processor.currentState(target.normalizedMac)
    // A rejected key consumes the tap with a rejection notice instead of resuming.
    if (state?.isKeyRejected == true) {
      showDeviceBindingRejected(this)
      return true
    }
    // Returning false lets performDeviceAction fall through to switch or reconnect.
    if (!DeviceBindingRecoveryPolicy.canResume(state, target)) return false
    // With a candidate, the existing Pro recovery intent is used. Otherwise a generic resume
    // intent carries the MAC and type.
    val intent = recovery?.let { DeviceConnectActivity.existingProRecoveryIntent(this, it) }
      ?: Intent(this, DeviceConnectActivity::class.java)
        .putExtra("resume_device_mac", target.normalizedMac)
        .putExtra("device_type", target.type.apiValue)
    startActivity(intent)
    return true
  }

  private fun switchTo(target: DeviceRef) {
    // The switch starts only from the confirmation's callback.
    switchConfirmation.request(target) {
      performSwitch(target)
    }
  }

  private fun performSwitch(target: DeviceRef) {
    // The epoch is captured before the suspending switch, so the failure dialog refers to the
    // account at the start.
    val entryEpoch = manager.boundDevicesState.value.accountEpoch
    lifecycleScope.launch {
      when (val outcome = manager.switchActiveDevice(target)) {
        is DeviceSwitchOutcome.Success,
        is DeviceSwitchOutcome.AlreadyActive -> Unit
        is DeviceSwitchOutcome.Blocked ->
          ToastHelper.showMessage(
            this@DeviceManagementActivity,
            getString(userMessageRes(outcome.reasons)),
            3000L
          )
        DeviceSwitchOutcome.TargetUnavailable ->
          ToastHelper.showMessage(
            this@DeviceManagementActivity,
            getString(R.string.device_switch_target_unavailable),
            3000L
          )
        // A changed account ends this screen rather than showing a message.
        DeviceSwitchOutcome.AccountChanged -> finish()
        is DeviceSwitchOutcome.Failed -> {
          showDeviceSwitchFailure(
            context = this@DeviceManagementActivity,
            owner = this@DeviceManagementActivity,
            manager = manager,
            failure = outcome,
            accountEpoch = entryEpoch,
            onRetry = { switchTo(target) },
          ) {
            // This home navigation starts HomeActivity without finishing this screen.
            startActivity(HomeActivity.navIntent(this@DeviceManagementActivity, "home"))
          }
        }
      }
    }
  }

  private fun showDeviceTypeChooser() {
    val sheet = DeviceTypeChooserSheet()
    // The scan screen is launched from the sheet, with the chosen type's API value as filter.
    sheet.onSelected = { type ->
      sheet.startActivity(
        Intent(this, DeviceScanActivity::class.java)
          .putExtra("device_type_filter", type.apiValue)
      )
    }
    sheet.showSafe(supportFragmentManager, "device_type_chooser")
  }

  /**
   * Returns null when the device has no address or its type is UNKNOWN, so such a connection shows
   * no transport ref.
   */
  private fun refOf(info: BleDeviceInfo): DeviceRef? {
    val address = info.device?.address ?: return null
    val type = info.deviceType.takeIf { it != DeviceType.UNKNOWN } ?: return null
    return DeviceRef(address, type)
  }

  /**
   * Holds one consistent set of values for render; both the flow collector and renderCurrentState
   * build it.
   */
  private data class Snapshot(
    val state: BoundDevicesState,
    val active: DeviceRef?,
    val transport: DeviceRef?,
    val connection: ConnectionState,
    val switching: DeviceSwitchState,
  )

  companion object {
    private const val EXTRA_UNBOUND_ACCOUNT_EPOCH =
      "unbound_account_epoch"

    /**
     * A Ready state with no devices goes straight home. Any other state, including Loading or a
     * list that still has devices, reopens this screen with the state's epoch.
     */
    fun intentAfterUnbind(context: Context): Intent {
      val state = BleDeviceManager.getInstance(context).boundDevicesState.value
      return if (state is BoundDevicesState.Ready && state.devices.isEmpty()) {
        HomeActivity.navIntent(context, "home")
      } else {
        Intent(context, DeviceManagementActivity::class.java)
          .setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
          )
          .putExtra(EXTRA_UNBOUND_ACCOUNT_EPOCH, state.accountEpoch)
      }
    }
  }
}
