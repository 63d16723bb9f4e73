/*
 * Puts a device switch behind a confirmation dialog that is tied to a lifecycle owner. request
 * either runs proceed at once or opens a FigDialog. On confirm, it compares the account epoch, the
 * active device and the control session with the values captured when the dialog opened, and runs
 * onRejected if any of them changed. onDestroy closes the dialog and unregisters the observer.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog

class DeviceSwitchConfirmation(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val manager: BleDeviceManager,
) : DefaultLifecycleObserver {

    /**
     * Non-null while a dialog is open, and request returns early then, so each instance shows at
     * most one dialog.
     */
    private var dialog: FigDialog? = null

//  弹窗挂在调用者的生命周期上

    init {
        // Registering here is what lets onDestroy close the dialog when the owner is destroyed.
        owner.lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }


    fun request( //    需要确认时，只有用户确认且状态未变化后才执行 proceed
        target: DeviceRef,
        messageRes: Int = R.string.device_switch_confirm_description,
        requireConfirmation: Boolean = false,
        onRejected: () -> Unit = {},
        proceed: () -> Unit,
    ) {
//        1.防重开
        if (dialog != null) return

        val session = manager.currentDeviceControlSession()
//        2.无需强制确认，且没有当前会话或目标是同一设备时直接放行。
        if (!requireConfirmation && (session == null || session.ref == target)) {
            proceed()
            return
        }
//        3.记录弹窗打开时的 accountEpoch 和 currentRef（当前设备），用于确认时二次校验——如果期间账号代数、当前设备或会话发生变化，拒绝执行并 onRejected
        val accountEpoch = manager.boundDevicesState.value.accountEpoch
        // With no session, the active device becomes the baseline, so a change of active device
        // while the dialog is open still rejects.
        val currentRef = session?.ref ?: manager.activeDeviceRef.value
//        4.需要确认，弹窗
        dialog = FigDialog.Builder(context)
            .setTitle(R.string.switch_device_title)
            .setMessage(messageRes)
            .setPrimaryAction(
                R.string.confirm,
                onClick = {
                    val accountChanged = manager.boundDevicesState.value.accountEpoch != accountEpoch
                    val activeChanged = manager.activeDeviceRef.value != currentRef
                    val sessionChanged = session != null && manager.currentDeviceControlSession() != session
                    if (accountChanged || activeChanged || sessionChanged) {
                        onRejected()
                    } else {
                        proceed()
                    }
                },
            )
            .setSecondaryAction(R.string.cancel, onClick = { })
            .setOnDismissListener {
                // Clearing the field here lets a later request open a new dialog.
                dialog = null
            }
            .show()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        dialog?.dismiss()
        dialog = null
        owner.lifecycle.removeObserver(this)
    }
}
