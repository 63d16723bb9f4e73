/*
 * Thrown as an IllegalStateException when protected transcript editing is unavailable.
 */
package com.bravavio.aiows.android.trans.edit

class TranscriptEditUnavailable : IllegalStateException("Protected transcript editing is unavailable")
