/*
 * Three plan-change kinds as plain constants with no behavior.
 */
package com.bravavio.aiows.android.subscription

enum class SubscriptionReplacement {
  CYCLE_SWITCH,
  UPGRADE,
  DOWNGRADE,
}
