/*
 * Builds a mailto link to the fixed upgrade address, and only the subject goes through the
 * caller's encoder.
 */
package com.bravavio.aiows.android.subscription

/**
 * Contact address for upgrade requests.
 */
internal object SubscriptionUpgradeContact {
    const val EMAIL = "support@upgrades.example"

    fun mailtoUri(subject: String, encode: (String) -> String): String =
        "mailto:$EMAIL?subject=${encode(subject)}"
}
