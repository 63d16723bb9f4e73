package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse

/** Resolves the plan-device benefits fixture; this build provides none. */
internal object DeviceBenefitsFixtureLoader {
    /**
     * Always returns null whatever the name or uiTesting flag, so callers must handle a missing
     * fixture.
     */
    fun resolve(name: String?, uiTesting: Boolean): DeviceBenefitsResponse? = null
}
