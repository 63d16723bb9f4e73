/*
 * Declares an empty singleton object with no members or state.
 */
package com.bravavio.aiows.android.trans.longrecording

object LongRecordingReviewChanged
