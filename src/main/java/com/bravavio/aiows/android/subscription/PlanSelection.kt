package com.bravavio.aiows.android.subscription

/** A chosen plan tier together with its billing [cycle]. */
data class PlanSelection(val tier: SubscriptionPlanTier, val cycle: String)
