package com.bravavio.aiows.android.home.multiselect

/** Thrown when the server does not offer complete selection (HTTP 404 or 501). */
class CompleteSelectionUnavailable : IllegalStateException("Complete selection is unavailable")
