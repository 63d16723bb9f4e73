/*
 * Groups benefit values per tier: free, pro and max, each optional.
 */
package com.bravavio.aiows.android.common.network.bean

data class PlanBenefits(
    val free: PlanBenefitValues? = null,
    val pro: PlanBenefitValues? = null,
    val max: PlanBenefitValues? = null
)
