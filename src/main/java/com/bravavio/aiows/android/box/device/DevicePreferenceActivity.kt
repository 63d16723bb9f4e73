/*
 * Reads a device MAC, type code, account epoch and return-to-home flag from an intent built by
 * createIntent. It finishes at once when the MAC is blank or the type is not a recording device.
 * Otherwise it hands the inflated layout and a DeviceRef to a DevicePreferenceController. The
 * controller binds with saved state on create, writes into outState on save, and is destroyed
 * before the activity's own teardown.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.databinding.ActivityDevicePreferenceBinding

/** Thin launch shell for the device-scoped recording preference surface. */
class DevicePreferenceActivity : BaseActivity() {
    private var controller: DevicePreferenceController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mac = intent.getStringExtra(EXTRA_BOUND_DEVICE_MAC)
        // Int.MIN_VALUE is the fallback passed to fromApiValue when the type extra is absent.
        val type = DeviceType.fromApiValue(intent.getIntExtra(EXTRA_DEVICE_TYPE, Int.MIN_VALUE))
        if (mac.isNullOrBlank() || !type.isRecordingDevice) {
            finish()
            return
        }
        val binding = ActivityDevicePreferenceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The account epoch falls back to -1 and return-to-home to false when their extras are
        // absent.
        controller = DevicePreferenceController(
            this,
            binding,
            DeviceRef(mac, type),
            intent.getLongExtra(EXTRA_ACCOUNT_EPOCH, -1),
            intent.getBooleanExtra(EXTRA_RETURN_TO_HOME, false)
        ).also { it.bind(savedInstanceState) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller?.saveState(outState)
    }

    override fun onDestroy() {
        // The controller stays null when onCreate finished early, so these null-checked calls then
        // do nothing.
        controller?.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_BOUND_DEVICE_MAC = "bound_device_mac"
        private const val EXTRA_DEVICE_TYPE = "bound_device_type"
        private const val EXTRA_ACCOUNT_EPOCH = "account_epoch"
        private const val EXTRA_RETURN_TO_HOME = "return_to_home"

        /**
         * Uses the same keys onCreate reads, and sends the type as its integer apiValue.
         */
        fun createIntent(
            context: Context,
            returnToHome: Boolean,
            boundDeviceMac: String?,
            deviceType: DeviceType,
            accountEpoch: Long
        ): Intent = Intent(context, DevicePreferenceActivity::class.java)
            .putExtra(EXTRA_RETURN_TO_HOME, returnToHome)
            .putExtra(EXTRA_BOUND_DEVICE_MAC, boundDeviceMac)
            .putExtra(EXTRA_DEVICE_TYPE, deviceType.apiValue)
            .putExtra(EXTRA_ACCOUNT_EPOCH, accountEpoch)
    }
}
