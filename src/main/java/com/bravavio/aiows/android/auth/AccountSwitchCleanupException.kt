/*
 * Thrown with a summary when cleanup blocks an account switch.
 */
package com.bravavio.aiows.android.auth

class AccountSwitchCleanupException(val reasonSummary: String) :
    RuntimeException("account switch blocked: $reasonSummary")
