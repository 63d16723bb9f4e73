/*
 * Carries the journal record whose receipt appeared during admission.
 */
package com.bravavio.aiows.android.home.multiselect

internal class HomeDeleteAcceptedDuringAdmission(
    val record: HomeDeleteRecord
) : Exception()
