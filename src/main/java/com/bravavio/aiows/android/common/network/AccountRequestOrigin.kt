package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager

/**
 * The account a request belongs to, attached to an OkHttp request as a tag: AuthInterceptor then
 * signs the request for [userId] only while [account] (its epoch) is still valid.
 */
data class AccountRequestOrigin(
    val userId: String?,
    val account: AccountEpochToken?,
) {
    val epoch: AccountEpochToken? get() = account

    companion object {
        /** The signed-in account now, with its current epoch; both null when nobody is signed in. */
        fun capture(): AccountRequestOrigin {
            val context = HeraApp.getInstance().applicationContext
            val userId = HybridAuthManager.getInstance(context).getRefreshableSession()?.userId
            val epoch = userId?.let { AccountEpochGates.get(context).capture(AccountEpochGates.fingerprintFor(it)) }
            return AccountRequestOrigin(userId, epoch)
        }
    }
}
