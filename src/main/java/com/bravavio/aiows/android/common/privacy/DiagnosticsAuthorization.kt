/*
 * Turns a diagnostics decision and a stored diagnostics consent into one permission, and gates
 * dispatch on both. The decision is checked before the consent in every method, so a denying
 * decision outweighs any stored grant.
 */
package com.bravavio.aiows.android.common.privacy

class DiagnosticsAuthorization(
    private val consent: DiagnosticsConsent,
    private val decision: DiagnosticsDecision,
    private val mainReceipt: () -> MainPrivacyConsent.Receipt?
) {
    enum class Permission { GRANTED, DENIED, UNKNOWN }

    /**
     * A DENY decision wins outright. PENDING or INVALID give UNKNOWN. Any other decision defers to
     * consent: a stored denial gives DENIED and a capturable permit gives GRANTED.
     */
    fun permission(): Permission = when (decision.state()) {
        DiagnosticsDecision.State.DENY -> Permission.DENIED
        DiagnosticsDecision.State.PENDING,
        DiagnosticsDecision.State.INVALID -> Permission.UNKNOWN
        else -> when {
            consent.state() == DiagnosticsConsent.State.DENIED -> Permission.DENIED
            consent.capture() != null -> Permission.GRANTED
            else -> Permission.UNKNOWN
        }
    }

    /**
     * If no permit exists, an accepted main receipt is turned into a consent record. A null or
     * unaccepted receipt yields false.
     */
    fun ensure(): Boolean = when {
        !decision.allowsDispatch() || consent.hasRefusalEvidence() -> false
        consent.capture() != null -> true
        else -> mainReceipt()?.takeIf(MainPrivacyConsent.Receipt::accepted)?.let(consent::allowFromMainPrivacy) == true
    }

    fun allowExplicitly(): Boolean {
        if (permission() == Permission.GRANTED) return true
        // The decision stays PENDING until consent is written and read back, so a failed consent
        // write leaves permission() at UNKNOWN, not GRANTED.
        if (!decision.choose(DiagnosticsDecision.Value.PENDING)) return false
        if (!consent.choose(true, basis = "diagnostics_explicit")) return false
        return decision.choose(DiagnosticsDecision.Value.ALLOW) && consent.capture() != null
    }

    fun withdraw(): Boolean {
        if (!decision.choose(DiagnosticsDecision.Value.DENY)) return false
        // The result is ignored because the DENY decision alone already makes permission() report
        // DENIED.
        consent.choose(false)
        return true
    }
}
