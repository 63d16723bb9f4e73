package com.bravavio.aiows.android.box.filesync

import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

// the button may be rebound while the lookup is suspended; update it only
// while it still carries the same binding and the token is still valid.
private suspend fun cloudActionLabelUpdate(
        button: View,
        bindingIdentity: Any,
        gate: AccountEpochGate,
        token: AccountEpochToken,
        source: CardFileInfoEntity,
) {
  // The lookup suspends on the IO dispatcher, so the binding and token must be rechecked after it
  // returns.
  val cardId = cloudHintLookup(source, button)
  // Identity comparison with the tag detects a rebind even when the new binding is equal by value.
  if (button.getTag(R.id.local_cloud_action) === bindingIdentity &&
          gate.isTokenValid(token) &&
          !cardId.isNullOrBlank()
  ) {
    LocalRecordingCloudAction.setActionLabel(button, R.string.device_file_cloud_open)
  }
}
