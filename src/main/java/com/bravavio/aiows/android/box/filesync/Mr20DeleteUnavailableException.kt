package com.bravavio.aiows.android.box.filesync

// Signals that the delete boundary is unavailable.
class Mr20DeleteUnavailableException(message: String) : IllegalStateException(message)
