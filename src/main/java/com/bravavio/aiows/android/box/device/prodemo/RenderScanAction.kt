package com.bravavio.aiows.android.box.device.prodemo

// FILE: RenderScanAction.kt
// PURPOSE: Scan action created while rendering the dialog.
internal fun ProHeadsetDialog.renderScanAction(): suspend () -> Unit = { scan() }
