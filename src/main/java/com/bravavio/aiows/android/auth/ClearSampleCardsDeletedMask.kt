/*
 * Clears the SampleCards deleted mask, which is held in the home data package.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.home.data.SampleCards

suspend fun clearSampleCardsDeletedMask() {
    SampleCards.clearDeletedMask()
}
