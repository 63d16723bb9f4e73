/*
 * Shows a connection troubleshooting screen with four check items (power, Bluetooth, permission,
 * network) tailored to a device type read from the launching intent. onCreate inflates the
 * binding, resolves the device UI profile, then applies insets, renders the items and wires the
 * buttons. renderItems relies on that profile being assigned first. Two boolean extras switch the
 * heading, subtitle and button wording. The main button reports RESULT_OK to the caller unless the
 * screen was opened view-only.
 */
package com.bravavio.aiows.android.box.device

import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.databinding.ActivityConnectTroubleshootBinding

/** 连接排查页：按设备类型展示电源、蓝牙、权限、网络检查项。 */
class ConnectTroubleshootActivity : BaseActivity() {

    /**
     * Intent extra keys callers set to choose the device type and the screen's mode.
     */
    companion object {
        const val EXTRA_VIEW_ONLY = "connection_help_view_only"
        const val EXTRA_PAIRING_SEARCH = "pairing_search_help"
        const val EXTRA_DEVICE_TYPE = "device_type"
    }

    private lateinit var binding: ActivityConnectTroubleshootBinding
    private lateinit var deviceUiProfile: DeviceUiProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConnectTroubleshootBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra yields Int.MIN_VALUE, which is passed to fromApiValue like any other
        // value.
        val deviceType = DeviceType.fromApiValue(
            intent.getIntExtra(EXTRA_DEVICE_TYPE, Int.MIN_VALUE)
        )
        // Must be assigned before renderItems runs, since it reads productNameRes and the lateinit
        // field would throw if unset.
        deviceUiProfile = DeviceUiProfileRegistry.profileFor(deviceType)

        applyWindowInsets()
        renderItems()
        initListener()
    }

    private fun applyWindowInsets() {
        // Base paddings are captured once, outside the listener, so each inset pass adds bar sizes
        // to the original value. For example, padding 8 plus a 24 status bar gives 32 every time,
        // rather than growing to 56 on a second pass.
        val toolbarTopPadding = binding.toolbar.paddingTop
        val bottomActionsBottomPadding = binding.bottomActions.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = systemBars.top + toolbarTopPadding)
            binding.bottomActions.updatePadding(bottom = systemBars.bottom + bottomActionsBottomPadding)
            // Insets are returned unconsumed so other views can still receive them.
            insets
        }
    }

    private fun renderItems() {
        val productName = getString(deviceUiProfile.productNameRes)
        val deviceType = DeviceType.fromApiValue(
            intent.getIntExtra(EXTRA_DEVICE_TYPE, Int.MIN_VALUE)
        )
        val isPairingSearch = intent.getBooleanExtra(EXTRA_PAIRING_SEARCH, false)
        binding.tvTroubleshootHeading.text = if (isPairingSearch) {
            getString(R.string.ble_device_not_found_product_fmt, productName)
        } else {
            getString(R.string.troubleshoot_heading_fmt, productName)
        }
        // The subtitle is replaced only in pairing-search mode, and keeps its layout text
        // otherwise.
        if (isPairingSearch) {
            binding.tvTroubleshootSubtitle.setText(R.string.pairing_checks_then_search)
        }

        binding.checkPower.run {
            ivCheckIcon.setImageResource(R.drawable.ic_onboarding_power)
            tvCheckTitle.text = getString(R.string.troubleshoot_power_title_fmt, productName)
            // Only the power description depends on the device type; the other three items use
            // fixed text.
            tvCheckDesc.setText(DevicePairingGuidance.powerInstructionRes(deviceType))
        }
        binding.checkBluetooth.run {
            ivCheckIcon.setImageResource(R.drawable.ic_onboarding_bluetooth)
            tvCheckTitle.setText(R.string.troubleshoot_bt_title)
            tvCheckDesc.setText(R.string.troubleshoot_bt_desc)
        }
        binding.checkPermission.run {
            ivCheckIcon.setImageResource(R.drawable.ic_onboarding_shield)
            tvCheckTitle.setText(R.string.troubleshoot_perm_title)
            tvCheckDesc.setText(R.string.troubleshoot_perm_desc)
        }
        binding.checkNetwork.run {
            ivCheckIcon.setImageResource(R.drawable.ic_onboarding_wifi)
            tvCheckTitle.setText(R.string.troubleshoot_net_title)
            tvCheckDesc.setText(R.string.troubleshoot_net_desc)
        }
    }

    private fun initListener() {
        ClickEffectUtils.playClickEffect(binding.backBtn)
        binding.backBtn.setOnClickListener { finish() }
        ClickEffectUtils.playClickEffect(binding.btnReconnect)
        val viewOnly = intent.getBooleanExtra(EXTRA_VIEW_ONLY, false)
        // View-only wins when both flags are set, and with neither set the button keeps its layout
        // label.
        if (viewOnly) {
            binding.btnReconnect.setText(R.string.connect_help_return)
        } else if (intent.getBooleanExtra(EXTRA_PAIRING_SEARCH, false)) {
            binding.btnReconnect.setText(R.string.ble_re_search)
        }
        binding.btnReconnect.setOnClickListener {
            // In view-only mode no result is set, so the caller gets Android's default
            // RESULT_CANCELED.
            if (!viewOnly) {
                setResult(android.app.Activity.RESULT_OK)
            }
            finish()
        }
    }
}
