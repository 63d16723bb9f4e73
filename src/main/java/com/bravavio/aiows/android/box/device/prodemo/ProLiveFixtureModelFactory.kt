/*
 * Supplies the fixture activity's view model by building a ProLiveFixtureModel from the activity's
 * application and the config, with an unchecked cast to T.
 */
package com.bravavio.aiows.android.box.device.prodemo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
private class ProLiveFixtureModelFactory(
    private val activity: ProLiveFixtureActivity,
    private val config: ProLiveFixtureConfig,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ProLiveFixtureModel(activity.application, config) as T
}
