package com.bravavio.aiows.android.voiceprint

/** What a card save must carry because the user saved a contact. */
sealed interface LearningIntentSubmission {
    /** Carry the chosen intent. */
    data class Express(val intent: LearningIntent) : LearningIntentSubmission

    /** Carry no intent; the decision is deferred. */
    data object Defer : LearningIntentSubmission
}
