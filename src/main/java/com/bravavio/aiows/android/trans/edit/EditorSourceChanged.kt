package com.bravavio.aiows.android.trans.edit

/**
 * Marker for an operation whose recording source has been replaced.
 */
class EditorSourceChanged : IllegalStateException("Recording source changed")
