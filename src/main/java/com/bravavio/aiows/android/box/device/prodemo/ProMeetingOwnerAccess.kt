/*
 * Owner credential contract: check validity, read the bearer string, and refresh it as a
 * suspending call.
 */
package com.bravavio.aiows.android.box.device.prodemo

interface ProMeetingOwnerAccess {
    fun valid(): Boolean
    fun bearer(): String
    suspend fun refresh()
}
