/*
 * Keeps one ProDemoViewModel alive across screens in a private ViewModelStore, keyed by the
 * account owner fingerprint, token generation, device id and MAC. model() checks the account gate
 * and the BLE target, clears the store when the key changes, then gets or creates the view model
 * and starts a single polling watcher. existing() hands back the held model only while the
 * recomputed key matches and the token is valid. clear() cancels the watcher and empties the
 * store, and invalidateOwner calls it for one user's keys.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object ProDeviceRuntime {
  /**
   * The watcher runs on the main dispatcher and reads the same fields that model() and clear()
   * change.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var store: ViewModelStore? = null
  private var current: ProDemoViewModel? = null
  private var watcher: Job? = null
  internal var key: String? = null; private set

  fun model(app: Application, target: CellularUploadTarget, initialMeetingId: String? = null, lease: String, permissionHost: Activity? = null): ProDemoViewModel {
    val gate = AccountEpochGates.get(app)
    // Both lookups throw IllegalStateException when no owner is signed in or no token can be
    // captured.
    val owner = gate.snapshot().ownerFingerprint ?: error("账号已变化")
    val token = gate.capture(owner) ?: error("账号已变化")
    // Fails fast if the BLE manager now resolves to a different target.
    check(ProDeviceEntry.targetFor(BleDeviceManager.getInstance(app)) == target)
    // Owner "abc", generation 3, device "d1", MAC "AA" give the key "abc:3:d1:AA".
    val next = "${token.ownerFingerprint}:${token.generation}:${target.deviceId}:${target.deviceMac}"
    if (key != next) clear()
    if (store == null) {
      store = ViewModelStore()
      key = next
    }
    // The factory runs only when the store has no model under this tag, so a reused model keeps
    // its first initialMeetingId.
    val created = ViewModelProvider(checkNotNull(store), object : ViewModelProvider.Factory {
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel> create(modelClass: Class<T>): T = ProDemoViewModel(app, target, initialMeetingId) as T
    })
    val model = created.get("card-pro-runtime", ProDemoViewModel::class.java)
    current = model
    // This is why the meeting is restored here rather than through the factory.
    model.attachHost(lease); initialMeetingId?.let { model.restoreRequestedMeeting(it) }
    // At most one watcher runs, and it keeps the key, token and model of the call that started it.
    if (watcher?.isActive != true) {
      var lastVisibleAt = SystemClock.elapsedRealtime()
      // Polls until the key changes; releases the model once owner, target or visibility no longer hold.
      watcher = scope.launch {
        while (key == next) {
          if (model.uiVisible) lastVisibleAt = SystemClock.elapsedRealtime()
          val stillOwner = gate.isTokenValid(token)
          val stillTarget = ProDeviceEntry.targetFor(BleDeviceManager.getInstance(app)) == target
          // mayRelease receives the milliseconds since the model was last visible.
          if (!stillOwner || !stillTarget || model.mayRelease(SystemClock.elapsedRealtime() - lastVisibleAt)) { clear(); break }
          delay(100)
        }
      }
    }
    return model
  }

  fun existing(app: Application, target: CellularUploadTarget): ProDemoViewModel? {
    val gate = AccountEpochGates.get(app)
    val owner = gate.snapshot().ownerFingerprint ?: return null
    val token = gate.capture(owner) ?: return null
    if (ProDeviceEntry.targetFor(BleDeviceManager.getInstance(app)) != target) return null
    val next = "${token.ownerFingerprint}:${token.generation}:${target.deviceId}:${target.deviceMac}"
    return if (key == next && gate.isTokenValid(token)) current else null
  }

  internal fun clear() {
    watcher?.cancel(); watcher = null
    store?.clear(); store = null; key = null; current = null
  }

  fun invalidateOwner(userId: String) {
    // The trailing colon stops fingerprint "ab" from matching a key that starts with "abc:".
    if (key?.startsWith("${AccountEpochGates.fingerprintFor(userId)}:") == true) clear()
  }
}
