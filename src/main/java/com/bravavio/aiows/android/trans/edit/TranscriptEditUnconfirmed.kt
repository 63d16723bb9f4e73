/*
 * Signals that the outcome of a save could not be confirmed.
 */
package com.bravavio.aiows.android.trans.edit

class TranscriptEditUnconfirmed : IllegalStateException("Save result not confirmed")
