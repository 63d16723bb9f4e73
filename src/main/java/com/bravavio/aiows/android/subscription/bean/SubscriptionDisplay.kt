/*
 * Enumerates the six subscription states a screen can display.
 */
package com.bravavio.aiows.android.subscription.bean

enum class SubscriptionDisplay { DEVICE_MEMBERSHIP, FREE, PAID_ACTIVE, PAID_IN_GRACE, PAID_CANCELED, PAUSED }
