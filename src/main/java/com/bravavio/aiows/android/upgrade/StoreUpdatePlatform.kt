package com.bravavio.aiows.android.upgrade

import android.content.Context
import androidx.fragment.app.FragmentActivity

/**
 * A single store-based in-app-update integration (e.g. Google Play In-App Updates).
 */
internal interface StoreUpdatePlatform {
  /** Value sent to the server as the version check platform. */
  val versionCheckPlatform: String

  /** True when [check] can be used for this install. */
  fun isAvailable(context: Context): Boolean

  /** Forwarded activity result; no-op by default. */
  fun onActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int) {
  }

  /** Whether state owned by this platform currently holds back a firmware-update prompt. */
  val blocksFirmwarePrompt: Boolean get() = false

  /**
   * Run the store update pipeline against [activity]; [onResult] is invoked once the pipeline
   * settles into a [StoreUpdateOutcome].
   */
  fun check(
    activity: FragmentActivity,
    trigger: StoreUpdateTrigger,
    forceProbe: (
      /** Receives whether the server reports a forced update. */
      onResolved: (Boolean) -> Unit,
    ) -> Unit,
    /** Outcome of the pipeline. */
    onResult: (StoreUpdateOutcome) -> Unit,
  )
}
