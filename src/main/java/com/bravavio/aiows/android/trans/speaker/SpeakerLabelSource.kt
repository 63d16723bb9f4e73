package com.bravavio.aiows.android.trans.speaker

/** Origin of a speaker row's label. */
enum class SpeakerLabelSource { NAME, ROLE, PLACEHOLDER }
