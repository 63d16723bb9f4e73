package com.bravavio.aiows.android.box.device.prodemo

/** Reason a trial start is blocked. */
internal enum class ProTrialStartBlock { UPLOAD_PAUSED, ROUTE_DISABLED }
