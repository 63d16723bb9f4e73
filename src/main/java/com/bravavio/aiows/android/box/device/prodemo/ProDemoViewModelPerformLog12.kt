package com.bravavio.aiows.android.box.device.prodemo

/**
 * Exposes the view model's log as a plain function value.
 */
internal fun ProDemoViewModel.performLog12(): (String) -> Unit = ::log
