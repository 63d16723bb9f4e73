package com.bravavio.aiows.android.voiceprint

/**
 * The rules for explicit voice-learning intent on a contact save.
 *
 * The user may fix only the name, or name and learn the voice. The default is
 * [LearningIntent.CORRECT_ONLY]. This object is pure logic with no Android dependency.
 */
object ContactLearningIntentPolicy {
    val DEFAULT_INTENT: LearningIntent = LearningIntent.CORRECT_ONLY

    data class Input(
        val contactsRecognitionEnabled: Boolean?,
        val markingAsContact: Boolean,
        val contactAlreadyAuthorized: Boolean? = null,
        /** Null when not yet checked; only a known pause blocks learning. */
        val recordingPaused: Boolean? = null
    )

    /**
     * Order matters. A blocked save gets Fixed(CORRECT_ONLY) even when the contact is already
     * authorized, because the block check runs before the authorization check.
     */
    fun decide(input: Input): LearningIntentDecision = when {
        !input.markingAsContact -> LearningIntentDecision.Hidden
        /**
         * For example, contactsRecognitionEnabled = null with markingAsContact = true gives
         * Fixed(CORRECT_ONLY), not Ask.
         */
        getLearningBlocked(input) -> LearningIntentDecision.Fixed(LearningIntent.CORRECT_ONLY)
        /**
         * An unknown authorization (null) falls through to Ask rather than Deferred.
         */
        input.contactAlreadyAuthorized == true -> LearningIntentDecision.Deferred
        else -> LearningIntentDecision.Ask
    }

    /**
     * An unknown recognition setting fails closed; a recording pause blocks only when it is known
     * to be active.
     */
    private fun getLearningBlocked(input: Input): Boolean =
        input.contactsRecognitionEnabled != true || input.recordingPaused == true

    /**
     * Gate a contact save against local device facts.
     */
    fun decide(
        facts: LearningIntentFacts,
        markingAsContact: Boolean,
        contactId: String? = null
    ): LearningIntentDecision = decide(
        Input(
            contactsRecognitionEnabled = facts.contactsRecognitionEnabled,
            markingAsContact = markingAsContact,
            contactAlreadyAuthorized = facts.authorized(contactId),
            recordingPaused = facts.recordingPaused
        )
    )

    /**
     * Turn a decision and the user's picked choice into what to submit. Null means submit nothing.
     * The user's choice is ignored whenever the policy is not asking.
     */
    fun resolveSubmission(
        decision: LearningIntentDecision,
        userChoice: LearningIntent?
    ): LearningIntentSubmission? = when (decision) {
        // A non-contact save submits nothing at all, not even Defer.
        LearningIntentDecision.Hidden -> null
        is LearningIntentDecision.Fixed -> LearningIntentSubmission.Express(decision.intent)
        LearningIntentDecision.Deferred -> LearningIntentSubmission.Defer
        // With no pick from the user, the submission is CORRECT_ONLY.
        LearningIntentDecision.Ask -> LearningIntentSubmission.Express(userChoice ?: DEFAULT_INTENT)
    }

    /**
     * Only the decision to ask shows the selector.
     */
    fun showsSelector(decision: LearningIntentDecision): Boolean =
        decision == LearningIntentDecision.Ask
}
