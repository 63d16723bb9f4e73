/*
 * Three-level learning state, parsed leniently from server strings.
 */
package com.bravavio.aiows.android.memory.network.bean

/** 声纹画像学习状态。 */
enum class VoiceprintLearningState {
    /** 无画像 */
    NONE,
    /** 候选 */
    CANDIDATE,
    /** 稳定 */
    STABLE,
    ;

    companion object {
        /**
         * Trims and lowercases first, so " Stable " maps to STABLE, while null or unrecognised
         * text falls back to NONE.
         */
        fun parse(raw: String?): VoiceprintLearningState = when (raw?.trim()?.lowercase()) {
            "stable" -> STABLE
            "candidate" -> CANDIDATE
            else -> NONE
        }
    }
}
