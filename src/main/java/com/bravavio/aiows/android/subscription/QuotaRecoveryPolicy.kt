/*
 * Decides quota release on entitlement changes and lists the possible release outcomes.
 */
package com.bravavio.aiows.android.subscription

/**
 * 恢复策略入口。
 *
 * 客户端从不因 entitlement 变化自行释放额度。
 */
object QuotaRecoveryPolicy {
    /**
     * Returns false for every isPaid value.
     */
    fun shouldReleaseOnEntitlement(isPaid: Boolean): Boolean = false

    enum class ReleaseOutcome {
        SUCCEEDED,
        QUEUED_LOCALLY,
        QUOTA_STILL_BLOCKED,
        NO_RECOVERY_SOURCE,
        OTHER_FAILURE,
        CONSENT_REQUIRED,
    }
}
