/*
 * Opens the device screen that lets the user act on an MR20 cloud wait row. An account epoch token
 * is captured before the row is reread on the IO dispatcher. After that read, the code checks
 * again that the token is still valid, that the activity is at least STARTED, and that the owner,
 * device file key and MAC still match the requested row. Only then does it ask
 * Mr20CloudWaitPresentation for the state. Only the DEVICE_RECORDINGS action leads anywhere;
 * RETRY_PROCESSING or a null state does nothing here.
 */
package com.bravavio.aiows.android.home.view

import android.content.Intent
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceFileManagerActivity
import com.bravavio.aiows.android.box.device.DeviceManagementActivity
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Mr20CloudWaitNavigator {
    fun open(activity: FragmentActivity, requested: CardFileInfoEntity) {
        // A row with no owner fingerprint, or an owner whose token cannot be captured, is dropped
        // without any feedback.
        val owner = requested.ownerFingerprint ?: return
        val token = AccountEpochGates.get(activity).capture(owner) ?: return
        activity.lifecycleScope.launch {
            // If the row no longer exists, the coroutine ends quietly.
            val current = withContext(Dispatchers.IO) {
                HeraLedgerDatabase.getInstance(activity).cardFileInfoEntityDao()
                    .queryById(requested.id)
            } ?: return@launch
            // These checks must come after the suspension, because the account or the activity may
            // have changed while the read ran.
            if (!AccountEpochGates.get(activity).isTokenValid(token) ||
                activity.isFinishing || activity.isDestroyed ||
                !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                current.ownerFingerprint != owner ||
                current.deviceFileKey != requested.deviceFileKey ||
                current.deviceMac != requested.deviceMac) return@launch
            // networkAvailable keeps its default of true, so a CLOUD_STATE row here gets the
            // status message, not the network one.
            val presentation = Mr20CloudWaitPresentation.forRow(current, owner)
            if (presentation?.action == Mr20CloudWaitPresentation.Action.DEVICE_RECORDINGS) {
                val active = BleDeviceManager.getInstance(activity).getActiveDeviceRef().value
                // The MAC is compared case-insensitively. If there is no active device or it is
                // another type, the user goes to device management with a toast.
                val sameRecorder = active?.type == DeviceType.MR20 &&
                    active.mac.equals(current.deviceMac, ignoreCase = true)
                val target = if (sameRecorder) DeviceFileManagerActivity::class.java
                    else DeviceManagementActivity::class.java
                if (!sameRecorder) Toast.makeText(
                    activity,
                    R.string.bond_cloud_select_device,
                    Toast.LENGTH_LONG,
                ).show()
                activity.startActivity(Intent(activity, target))
            }
        }
    }
}
