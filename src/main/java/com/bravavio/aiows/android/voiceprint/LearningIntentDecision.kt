package com.bravavio.aiows.android.voiceprint

/** What the learning-intent selector should show for this save, and what it must submit. */
sealed interface LearningIntentDecision {
    /** Show the selector, defaulting to [ContactLearningIntentPolicy.DEFAULT_INTENT]. */
    data object Ask : LearningIntentDecision

    /** No selector; the given intent is submitted. */
    data class Fixed(val intent: LearningIntent) : LearningIntentDecision

    /** No selector: the contact is already authorized. */
    data object Deferred : LearningIntentDecision

    /** Not a contact save: no selector and nothing submitted. */
    data object Hidden : LearningIntentDecision
}
