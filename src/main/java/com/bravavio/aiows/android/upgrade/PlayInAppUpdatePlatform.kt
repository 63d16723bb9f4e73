package com.bravavio.aiows.android.upgrade

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.lang.ref.WeakReference

/**
 * [StoreUpdatePlatform] backed by Google Play's In-App Updates (Play Core).
 *
 * When the server probe confirms a forced update the IMMEDIATE flow is launched; otherwise a
 * FLEXIBLE background download is started (automatic checks are limited to once per day per
 * versionCode). A finished download is offered for restart via `completeUpdate()`. Cases where the
 * in-app flow cannot be used degrade to [StoreUpdateOutcome.IN_PROGRESS] /
 * [StoreUpdateOutcome.STORE_ONLY].
 */
internal class PlayInAppUpdatePlatform : StoreUpdatePlatform {

  companion object {
    private const val TAG = "StoreUpdatePlatform"
    /**
     * Shared by the flexible and immediate launches; onActivityResult only releases the
     * confirmation host for this code.
     */
    private const val REQUEST_CODE_UPDATE = 20260

    // Once-per-day reminder cadence, keyed on the prompted Play versionCode so a new release
    // (new versionCode) escapes the window and re-prompts immediately.
    private const val KEY_PROMPTED_VERSION = "store_update_prompted_version"
    private const val KEY_PROMPTED_AT = "store_update_prompted_at"
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so an AUTO check for the same versionCode is skipped
     * for one day after the last successful flexible launch.
     */
    private const val PROMPT_COOLDOWN_MS = 24L * 60L * 60L * 1000L
  }

  override val versionCheckPlatform: String = "android_play"

  /**
   * Created lazily from the application context, so one manager outlives any single activity and
   * listeners can be unregistered later.
   */
  @Volatile private var cachedManager: AppUpdateManager? = null

  // Install-source decision, resolved on the first [isAvailable] call and reused afterwards.
  @Volatile private var fromPlayStore: Boolean? = null

  // Guards against overlapping Play queries: while a live host owns a query, later checks are
  // dropped. Bound to the host activity so a destroyed/finishing host doesn't keep the guard.
  @Volatile private var checkInFlight = false
  private var queryHost: WeakReference<FragmentActivity> = WeakReference(null)

  // True while the restart confirmation dialog is on screen.
  @Volatile private var restartPromptShowing: Boolean = false

  // Dedupe gate so repeated callbacks can't enqueue the restart prompt twice before it shows.
  private var restartPromptQueued: Boolean = false

  // Activity hosting a launched Play update flow; cleared when its result for our request code
  // arrives.
  private var confirmationHost: WeakReference<FragmentActivity> = WeakReference(null)

  // Registered for a flexible download so we learn when it lands and can prompt for
  // completeUpdate(). Cleared on any terminal state (installed/failed/canceled).
  @Volatile private var downloadListener: InstallStateUpdatedListener? = null

  // Firmware prompts are held back while a Play query is in flight for a live host, while the
  // restart dialog is showing, or while the host of a launched Play flow is still alive.
  override val blocksFirmwarePrompt: Boolean
    get() {
      // A guard held by a destroyed or finishing host is ignored, so a dead query never blocks
      // firmware prompts forever.
      if (checkInFlight) {
        val host = queryHost.get()
        if (host != null && !host.isDestroyed && !host.isFinishing) {
          return true
        }
      }
      if (restartPromptShowing) return true
      val confirmationHostAlive = confirmationHost.get()
      return confirmationHostAlive != null &&
          !confirmationHostAlive.isDestroyed &&
          !confirmationHostAlive.isFinishing
    }

  /**
   * Install source is resolved once; later calls return the cached answer even if the context
   * differs.
   */
  override fun isAvailable(context: Context): Boolean = fromPlayStore
      ?: InstallSourceResolver.isFromPlayStore(context).also { fromPlayStore = it }

  override fun onActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int) {
    // Only the activity that launched the flow may clear it; a result from another activity leaves
    // the host in place.
    if (requestCode == REQUEST_CODE_UPDATE && confirmationHost.get() === activity) confirmationHost.clear()
  }

  override fun check(
    activity: FragmentActivity,
    trigger: StoreUpdateTrigger,
    forceProbe: (
      onResolved: (Boolean) -> Unit,
    ) -> Unit,
    onResult: (StoreUpdateOutcome) -> Unit,
  ) {
    // A query already in flight for a live host wins; a destroyed/finishing holder is treated as
    // gone and the new query proceeds.
    if (checkInFlight) {
      val holder = queryHost.get()
      if (holder != null && !holder.isDestroyed && !holder.isFinishing) {
        return
      }
    }

    // Replacing the host makes any earlier pending query stale, and its callbacks bail out on the
    // identity check.
    queryHost = WeakReference(activity)
    checkInFlight = true
    val manager = manager(activity)

    manager.appUpdateInfo.addOnSuccessListener { info ->
      // A probe superseded by a newer check() must not deliver a stale outcome to this caller.
      if (queryHost.get() !== activity) return@addOnSuccessListener

      // The host died while the query was in flight: release the guard without reporting.
      if (activity.isFinishing || activity.isDestroyed) {
        // The guard is dropped without calling onResult, so a dead host never receives an outcome.
        checkInFlight = false
        return@addOnSuccessListener
      }

      val availability = info.updateAvailability()

      val updateAvailable = availability ==
          UpdateAvailability.UPDATE_AVAILABLE
      val inProgress = availability ==
          UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
      val downloaded = info.installStatus() ==
          InstallStatus.DOWNLOADED
      val noUpdate = availability == UpdateAvailability.UPDATE_NOT_AVAILABLE

      // Settles every state except an available or running update without the server probe; null
      // means the probe must decide.
      val resolved = StoreUpdateAvailabilityPolicy.beforeForceProbe(
        updateAvailable = updateAvailable,
        inProgress = inProgress,
        downloaded = downloaded,
        noUpdateConfirmed = noUpdate,
      )
      if (resolved != null) {
        checkInFlight = false
        // A download that already finished gets the restart prompt before the caller is told
        // FLOW_LAUNCHED.
        if (resolved == StoreUpdateOutcome.FLOW_LAUNCHED) promptRestart(activity, manager)
        onResult(resolved)
        return@addOnSuccessListener
      }

      // checkInFlight stays true until the probe answers, so firmware prompts remain blocked
      // during the server round trip.
      forceProbe { forcedUpdateAvailable ->
        checkInFlight = false
        if (activity.isFinishing || activity.isDestroyed) return@forceProbe

        // Launches go through the shared prompt queue so they never overlap another upgrade or
        // firmware dialog.
        AppUpgradeManager.enqueuePrompt(activity) {
          // Forced updates take priority, but fall back to the branches below when Play disallows
          // IMMEDIATE.
          if (forcedUpdateAvailable && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            onResult(
              if (startImmediateFlow(activity, manager, info)) StoreUpdateOutcome.FLOW_LAUNCHED
              else StoreUpdateOutcome.STORE_ONLY
            )
          } else if (downloaded) {
            promptRestart(activity, manager)
            onResult(StoreUpdateOutcome.FLOW_LAUNCHED)
          } else if (inProgress) {
            // Re-attaches after a restart of the host so the finished download still triggers the
            // restart prompt.
            registerDownloadListener(activity, manager) // resume observing the ongoing download
            onResult(StoreUpdateOutcome.IN_PROGRESS)
          } else if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            Log.w(TAG, "update available but FLEXIBLE not allowed, report STORE_ONLY")
            onResult(StoreUpdateOutcome.STORE_ONLY)
          } else if (trigger == StoreUpdateTrigger.AUTO_THROTTLED) {
            onResult(StoreUpdateOutcome.NO_UPDATE)
          } else if (trigger == StoreUpdateTrigger.AUTO &&
              recentlyPrompted(info.availableVersionCode())) {
            // Once-per-day AUTO cadence: keyed on the prompted Play versionCode.
            onResult(StoreUpdateOutcome.NO_UPDATE)
          } else {
            // The cooldown is recorded only when Play actually started the flow, so a failed
            // launch retries on the next AUTO check.
            val started = startFlexibleFlow(activity, manager, info)
            if (started) markPrompted(info.availableVersionCode())
            onResult(if (started) StoreUpdateOutcome.FLOW_LAUNCHED else StoreUpdateOutcome.STORE_ONLY)
          }
        }
      }
    }.addOnFailureListener { e ->
      // A stale probe's failure must not touch the newer holder's lock or deliver an outcome.
      if (queryHost.get() !== activity) return@addOnFailureListener
      // Failures leave the guard released even when the host is gone; the outcome is only
      // delivered to a live host.
      checkInFlight = false
      Log.w(TAG, "appUpdateInfo query failed: ${e.javaClass.simpleName}: ${e.message}")
      if (!activity.isFinishing && !activity.isDestroyed) {
        onResult(StoreUpdateOutcome.UNREACHABLE)
      }
    }
  }

  // Flexible (background download) flow launch; the download listener is registered first so the
  // finished download can be offered for restart.
  private fun startFlexibleFlow(
    activity: FragmentActivity,
    manager: AppUpdateManager,
    info: AppUpdateInfo,
  ): Boolean {
    try {
      // Registered before launching so no DOWNLOADED event can be missed; undone in the catch if
      // the launch throws.
      registerDownloadListener(activity, manager)
      val started = manager.startUpdateFlowForResult(
        info,
        activity,
        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
        REQUEST_CODE_UPDATE,
      )
      Log.i(TAG, "flexible update flow launched (availableVersionCode=${info.availableVersionCode()})")
      if (started) confirmationHost = WeakReference(activity)
      return started
    } catch (t: Throwable) {
      Log.w(TAG, "startUpdateFlowForResult failed", t)
      clearDownloadListener()
      return false
    }
  }

  // Immediate (forced) flow launch; Play owns the full-screen update UI.
  private fun startImmediateFlow(activity: FragmentActivity, manager: AppUpdateManager, info: AppUpdateInfo): Boolean {
    return try {
      val started = manager.startUpdateFlowForResult(
        info, activity,
        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), REQUEST_CODE_UPDATE,
      )
      Log.i(TAG, "immediate(force) update flow launched (availableVersionCode=${info.availableVersionCode()})")
      if (started) confirmationHost = WeakReference(activity)
      started
    } catch (t: Throwable) {
      Log.w(TAG, "startUpdateFlowForResult(IMMEDIATE) failed", t)
      false
    }
  }

  // Watch the background download so we can prompt completeUpdate() when it lands.
  private fun registerDownloadListener(activity: FragmentActivity, manager: AppUpdateManager) {
    // Keeps at most one listener registered, replacing any earlier one.
    clearDownloadListener()
    val host = WeakReference(activity)
    val listener = InstallStateUpdatedListener { state ->
      when (state.installStatus()) {
        InstallStatus.DOWNLOADED -> {
          clearDownloadListener()
          // The host is held weakly so a pending download does not keep a destroyed activity
          // alive; a dead host just skips the prompt.
          val target = host.get()
          if (target != null && !target.isFinishing && !target.isDestroyed) promptRestart(target, manager)
        }
        InstallStatus.INSTALLED, InstallStatus.FAILED, InstallStatus.CANCELED -> clearDownloadListener()
        else -> Unit
      }
    }
    downloadListener = listener
    manager.registerListener(listener)
  }

  private fun clearDownloadListener() {
    val listener = downloadListener ?: return
    downloadListener = null
    // Unregisters through the cached manager, which is the one that registered the listener.
    cachedManager?.unregisterListener(listener)
  }

  // Queue the restart confirmation once; the queued flag is reset when the prompt is discarded or
  // shown.
  private fun promptRestart(activity: FragmentActivity, manager: AppUpdateManager) {
    // Both flags are checked so repeated DOWNLOADED callbacks or checks cannot queue or show a
    // second dialog.
    if (restartPromptShowing || restartPromptQueued) return
    restartPromptQueued = true
    // The first lambda runs when the queued prompt is discarded, so the queued flag never stays
    // stuck.
    AppUpgradeManager.enqueuePrompt(activity, { restartPromptQueued = false }) {
      restartPromptQueued = false
      showRestartPrompt(activity, manager)
    }
  }

  // Explicit user confirmation before completeUpdate(), which restarts the app.
  private fun showRestartPrompt(activity: FragmentActivity, manager: AppUpdateManager) {
    if (restartPromptShowing) return
    // Returns without showing and without re-queuing; a later check or download event must prompt
    // again.
    if (AppUpgradeManager.isFirmwareUpdateActive()) {
      Log.i(TAG, "OTA in progress, restart prompt deferred")
      return
    }
    restartPromptShowing = true
    // Hoisted so the LifecycleObserver can reference the dialog for auto-dismiss on host destroy.
    lateinit var dialog: FigDialog
    val observer = object : DefaultLifecycleObserver {
      override fun onDestroy(owner: LifecycleOwner) {
        // The observer removes itself so the destroyed host's lifecycle keeps no reference to the
        // dialog.
        owner.lifecycle.removeObserver(this)
        if (dialog.isShowing) dialog.dismiss()
      }
    }
    dialog = FigDialog.Builder(activity)
      .setTitle(R.string.store_update_ready_title)
      .setMessage(R.string.store_update_ready_message)
      .setPrimaryAction(
        labelRes = R.string.store_update_restart_now,
        dismissPolicy = FigDialog.DismissPolicy.BEFORE_ACTION,
      ) {
        // Don't restart the app while a firmware OTA is running.
        if (AppUpgradeManager.isFirmwareUpdateActive()) {
          Log.i(TAG, "OTA started while prompt visible, completeUpdate blocked")
          Toast.makeText(activity.applicationContext, R.string.store_update_restart_blocked_ota, Toast.LENGTH_LONG).show()
        } else manager.completeUpdate()
      }
      .setSecondaryAction(
        labelRes = R.string.store_update_later,
      )
      .setOnDismissListener {
        // Every dismissal path, including the lifecycle auto-dismiss, clears the showing flag and
        // the observer.
        restartPromptShowing = false
        activity.lifecycle.removeObserver(observer)
      }
      .build()

    activity.lifecycle.addObserver(observer)
    dialog.show()
  }

  private fun recentlyPrompted(versionCode: Int): Boolean {
    // A different or never-stored versionCode (default -1) counts as not prompted, so a new
    // release prompts at once.
    if (SharedPreferencesUtil.getLong(KEY_PROMPTED_VERSION, -1L) != versionCode.toLong()) return false
    val elapsed = System.currentTimeMillis() - SharedPreferencesUtil.getLong(KEY_PROMPTED_AT, 0L)
    // A negative elapsed time, as after a backwards clock change, is treated as outside the
    // cooldown.
    return elapsed in 0 until PROMPT_COOLDOWN_MS
  }

  private fun markPrompted(versionCode: Int) {
    SharedPreferencesUtil.putLong(KEY_PROMPTED_VERSION, versionCode.toLong())
    SharedPreferencesUtil.putLong(KEY_PROMPTED_AT, System.currentTimeMillis())
  }

  private fun manager(activity: FragmentActivity): AppUpdateManager {
    return cachedManager ?: AppUpdateManagerFactory.create(activity.applicationContext).also {
      cachedManager = it
    }
  }
}
