package com.bravavio.aiows.android.auth.identity

import com.bravavio.aiows.android.auth.otp.OtpErrorCodes

/**
 * Pure state machine for delegated third-party bind recovery.
 *
 * The caller owns the provider SDK. This machine decides whether an error opens
 * a confirmation prompt or asks the SDK for a fresh authorization. A concurrent
 * account-management conflict issues a fresh authorization from the saved flags.
 */
class ThirdPartyBindStateMachine(
    private val alreadyBoundOtherUserCode: String,
) {
    enum class Prompt {
        TRANSFER,
        OTHER_ACCOUNT_CANNOT_SIGN_IN,
    }

    sealed interface Effect {
        data class Authorize(val flags: BindAttemptFlags, val attemptId: Int) : Effect

        data class Confirm(val prompt: Prompt) : Effect

        object Unhandled : Effect
    }

    /**
     * Flags of the last issued authorization; null after a prompt or a reset, so a
     * concurrent-change error then has nothing to retry.
     */
    private var activeFlags: BindAttemptFlags? = null
    private var pendingPrompt: Prompt? = null
    /**
     * Only ever grows, so every Authorize effect carries a distinct id and a reply to an older
     * attempt can be told apart.
     */
    private var nextAttemptId = 0

    fun begin(): Effect.Authorize = issueAuthorization(BindAttemptFlags())

    /**
     * Restores saved flags and drops any open prompt; the attempt counter is left as it is.
     */
    fun resume(flags: BindAttemptFlags) {
        activeFlags = flags
        pendingPrompt = null
    }

    fun onBindError(code: String): Effect =
        when (code) {
            // Matched before the fixed codes, so if the injected code equals one of them, this
            // branch wins.
            alreadyBoundOtherUserCode -> {
                // Cleared so that a concurrent-change error while the prompt is open is Unhandled
                // instead of a silent retry.
                activeFlags = null
                pendingPrompt = Prompt.TRANSFER
                Effect.Confirm(Prompt.TRANSFER)
            }
            OtpErrorCodes.IDENTITY_OTHER_ACCOUNT_LOSES_SIGN_IN -> {
                activeFlags = null
                pendingPrompt = Prompt.OTHER_ACCOUNT_CANNOT_SIGN_IN
                Effect.Confirm(Prompt.OTHER_ACCOUNT_CANNOT_SIGN_IN)
            }
            // Retries with the same flags only when an authorization is active; otherwise the
            // state is reset.
            OtpErrorCodes.IDENTITY_CONCURRENT_CHANGE -> {
                val flags = activeFlags
                if (flags == null) {
                    reset()
                    Effect.Unhandled
                } else {
                    issueAuthorization(flags)
                }
            }
            else -> {
                reset()
                Effect.Unhandled
            }
        }

    /**
     * Returns null when no prompt is pending, for example after cancel() or after confirm() was
     * already called.
     */
    fun confirm(): Effect.Authorize? {
        val prompt = pendingPrompt ?: return null
        return issueAuthorization(
            when (prompt) {
                Prompt.TRANSFER ->
                    BindAttemptFlags(transferFromOtherAccount = true)
                // Accepting that the other account loses sign-in also implies the transfer, so
                // both flags are set.
                Prompt.OTHER_ACCOUNT_CANNOT_SIGN_IN ->
                    BindAttemptFlags(
                        transferFromOtherAccount = true,
                        acceptOtherAccountCannotSignIn = true,
                    )
            },
        )
    }

    fun cancel() = reset()

    fun onAuthorizationFailed() = reset()

    fun onSuccess() = reset()

    /**
     * Every authorization clears the pending prompt, so at most one of activeFlags and
     * pendingPrompt is set afterwards.
     */
    private fun issueAuthorization(flags: BindAttemptFlags): Effect.Authorize {
        activeFlags = flags
        pendingPrompt = null
        // The increment comes first, so the first attempt id is 1.
        nextAttemptId += 1
        return Effect.Authorize(flags, nextAttemptId)
    }

    private fun reset() {
        activeFlags = null
        pendingPrompt = null
    }

    /**
     * Called while the provider SDK authorization is pending; leaves the
     * current state unchanged.
     */
    fun onAuthorizationAwaiting() {}
}
