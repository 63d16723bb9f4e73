/*
 * Shows the no-network recording-recovery message as a toast for 3000 ms.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToastHelper

/**
 * Lambda used within: HomeFragment.maybeAutoTriggerOfflineUpload
 */
internal fun HomeFragment.showOfflineUploadNoNetworkToast() {
    // Skips when the fragment is not attached, since requireContext would throw.
    if (!isAdded) return
    ToastHelper.showMessage(
        requireContext(),
        getString(R.string.recording_recovery_no_network),
        3000L,
    )
}
