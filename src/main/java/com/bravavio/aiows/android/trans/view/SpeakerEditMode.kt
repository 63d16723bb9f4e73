/*
 * Lists the two speaker edit modes, SINGLE_EDIT and APPLY_TO_ALL, for callers to branch on.
 */
package com.bravavio.aiows.android.trans.view

enum class SpeakerEditMode { SINGLE_EDIT, APPLY_TO_ALL }
