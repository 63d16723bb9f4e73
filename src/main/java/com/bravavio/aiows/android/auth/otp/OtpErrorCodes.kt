/*
 * Collects the string codes that OTP, bind, delegated-provider, identity, deletion and session
 * failures are compared against. Each is a compile-time const, so ThirdPartyBindStateMachine can
 * use them directly as when branches. Matching is exact string equality, so editing a value
 * silently stops every comparison against the old text.
 */
package com.bravavio.aiows.android.auth.otp

/**
 * Error codes returned by the OTP and account endpoints.
 * No UI / platform dependency (pure strings).
 */
object OtpErrorCodes {
    const val INVALID_EMAIL = "validation/invalid-email"
    const val INVALID_PHONE = "validation/invalid-phone"
    /**
     * Its email-otp/ prefix makes this a different value from EMAIL_RATE_LIMITED, so a when must
     * list both to treat them alike.
     */
    const val EMAIL_OTP_RATE_LIMITED = "email-otp/rate-limited"
    const val SMS_RATE_LIMITED = "sms/rate-limited"
    /**
     * Differs from SMS_RATE_LIMITED, so it never matches that branch.
     */
    const val SMS_RATE_LIMIT_UNAVAILABLE = "sms/rate-limit-unavailable"
    /**
     * These network codes carry channel prefixes, unlike NETWORK's client/network.
     */
    const val EMAIL_NETWORK_ERROR = "email/network-error"
    const val SMS_NETWORK_ERROR = "sms/network-error"
    const val EMAIL_SEND_FAILED = "email/send-failed"
    const val SMS_SEND_FAILED = "sms/send-failed"
    const val SMS_UNSUPPORTED_REGION = "sms/unsupported-region"
    const val EMAIL_RATE_LIMITED = "email/rate-limited"
    const val EMAIL_CONFIG_INVALID = "config/email-invalid"
    const val CAPTCHA_FAILED = "captcha/verify-failed"
    const val CAPTCHA_REQUIRED = "captcha/missing-param"

    // Bind / phone-change branch.
    const val APPLE_ALREADY_BOUND_OTHER_USER = "apple/already-bound-other-user"
    /**
     * ThirdPartyBindStateMachine receives one of these already-bound values as
     * alreadyBoundOtherUserCode, and a match opens its TRANSFER prompt.
     */
    const val GOOGLE_ALREADY_BOUND_OTHER_USER = "google/already-bound-other-user"
    const val EMAIL_ALREADY_BOUND_OTHER_USER = "email/already-bound-other-user"
    const val PHONE_ALREADY_BOUND_OTHER_USER = "phone/already-bound-other-user"
    /**
     * A different value from PHONE_ALREADY_BOUND_OTHER_USER, so it never matches the TRANSFER
     * branch.
     */
    const val PHONE_ALREADY_BOUND_SELF = "phone/already-bound-self"
    const val OTP_INVALID = "otp/invalid"
    const val OTP_NOT_FOUND = "otp/not-found"
    const val OTP_MAX_ATTEMPTS = "otp/max-attempts"
    const val MISSING_PHONE = "validation/missing-phone"
    const val MISSING_EMAIL = "validation/missing-email"
    const val MISSING_CODE = "validation/missing-code"
    const val INVALID_CODE = "validation/invalid-code"
    const val NETWORK = "client/network"
    const val PHONE_SAME_AS_CURRENT_BOUND = "phone/same-as-current-bound"
    const val PHONE_RECORDING_ACTIVE = "client/phone-recording-active"
    const val SERVER_ERROR = "client/server-error"
    const val UNKNOWN = "client/unknown"

    // Delegated Apple account-management endpoints.
    const val APPLE_INVALID_REQUEST = "apple/invalid-request"
    const val APPLE_STATE_MISMATCH = "apple/state-mismatch"
    const val APPLE_INVALID_TICKET = "apple/invalid-ticket"
    const val APPLE_INVALID_TOKEN = "apple/invalid-token"
    const val APPLE_NOT_CONFIGURED = "apple/not-configured"
    const val APPLE_NOT_BOUND_CURRENT_USER = "apple/not-bound-current-user"
    const val APPLE_TOKEN_SERVICE_UNAVAILABLE = "apple/token-service-unavailable"
    const val APPLE_INVALID_AUTHORIZATION_CODE = "apple/invalid-authorization-code"
    const val APPLE_JWKS_UNAVAILABLE = "apple/jwks-unavailable"
    const val APPLE_REPLAY_STORE_UNAVAILABLE = "apple/replay-store-unavailable"
    const val APPLE_REVOKE_UNAVAILABLE = "apple/revoke-unavailable"

    // Delegated Google account-management endpoints.
    const val GOOGLE_INVALID_REQUEST = "google/invalid-request"
    const val GOOGLE_INVALID_TOKEN = "google/invalid-token"
    const val GOOGLE_NOT_CONFIGURED = "google/not-configured"
    const val GOOGLE_NOT_BOUND_CURRENT_USER = "google/not-bound-current-user"
    const val GOOGLE_JWKS_UNAVAILABLE = "google/jwks-unavailable"

    // Identity concurrency and query errors.
    const val IDENTITY_QUERY_FAILED = "identity/query-failed"
    /**
     * ThirdPartyBindStateMachine reissues authorization with the saved flags on this code, or
     * returns Unhandled and resets when none are saved.
     */
    const val IDENTITY_CONCURRENT_CHANGE = "identity/concurrent-change"
    const val IDENTITY_LAST_LOGIN_METHOD = "identity/last-login-method"
    // Clearing the previous account during an account switch failed.
    const val ACCOUNT_SWITCH_CLEANUP_FAILED = "client/account-switch-cleanup-failed"
    /**
     * A match opens the OTHER_ACCOUNT_CANNOT_SIGN_IN prompt; confirm() then retries with both
     * BindAttemptFlags set to true.
     */
    const val IDENTITY_OTHER_ACCOUNT_LOSES_SIGN_IN = "identity/other-account-loses-sign-in"

    // Delete-account rejection.
    const val ACCOUNT_NOT_DELETABLE = "account/not-deletable"

    // Delete-account pre-checks.
    const val SESSION_LIMIT_REACHED = "session/limit-reached"
    /**
     * Its prefix is account-deletion/, not account/ as ACCOUNT_NOT_DELETABLE uses.
     */
    const val ACCOUNT_DELETION_RATE_LIMITED = "account-deletion/rate-limited"

    // Session takeover.
    const val SESSION_TAKEOVER_UNAVAILABLE = "session/takeover-unavailable"
    const val SESSION_TAKEOVER_INVALID = "session/takeover-invalid"
}
