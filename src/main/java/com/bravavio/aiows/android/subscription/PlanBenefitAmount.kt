package com.bravavio.aiows.android.subscription

/** A single plan's numeric allowance — a concrete count or unlimited — for a [PlanBenefitKind]. */
sealed interface PlanBenefitAmount {
    data class Count(val value: Int) : PlanBenefitAmount
    /**
     * Carries no number, so callers must not read a count from it.
     */
    data object Unlimited : PlanBenefitAmount
}
