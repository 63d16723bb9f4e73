package com.bravavio.aiows.android.voiceprint

/** The explicit learning decision sent with a card save. */
enum class LearningIntent(val wireValue: String) {
    /**
     * wireValue is the string sent. Renaming a constant keeps it, and editing the string changes
     * what the save carries.
     */
    CORRECT_ONLY("correct_only"),
    ENROLL_VOICEPRINT("enroll_voiceprint")
}
