/*
 * HybridAuthManager wraps a ProxyAuthManager and hands every call to it: the AuthManager
 * overrides, email, SMS, Google and Apple sign-in, session takeover, identity binding and
 * unbinding, and account deletion. The only call that adds its own logic is accessTokenFor, which
 * checks the account epoch before and after an optional refresh. Session and token state live in
 * the delegate, so this class keeps nothing but that reference. Several values exist both as a
 * property and as a getter function, and @JvmName renames the property getters so the two forms
 * don't produce clashing JVM signatures.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.auth.proxy.StoredSessionRead
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStartData
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStateData
import com.bravavio.aiows.android.common.network.bean.BindAppleData
import com.bravavio.aiows.android.common.network.bean.BindEmailVerifyData
import com.bravavio.aiows.android.common.network.bean.BindGoogleData
import com.bravavio.aiows.android.common.network.bean.BindPhoneVerifyData
import com.bravavio.aiows.android.common.network.bean.IdentitiesData
import com.bravavio.aiows.android.common.network.bean.UnbindIdentityData

/**
 * The constructor is private, so instances come only from getInstance.
 */
class HybridAuthManager private constructor(
    private val delegate: ProxyAuthManager,
) : AuthManager {

    val tokenManager: TokenManager
        @JvmName("tokenManagerValue") get() = delegate.tokenManager

    fun getTokenManager(): TokenManager = delegate.tokenManager

    /**
     * The access token of [account]'s session while that account epoch is still current, refreshed
     * first when [forceRefresh] is set; null once the account has changed or no token can be had.
     */
    suspend fun accessTokenFor(account: AccountEpochToken, forceRefresh: Boolean): String? {
        // Returning early for a replaced epoch means no refresh is started on behalf of an account
        // that is no longer current.
        if (!delegate.isAccountEpochTokenValid(account)) return null
        // The RefreshResult is ignored and the current token is passed as staleIdToken. Whatever
        // token the refresh leaves stored is read back on the next line, so a refresh that fails
        // can still yield the earlier token or null.
        if (forceRefresh) delegate.refreshToken(delegate.getAuthToken())
        val token = delegate.getAuthToken()
        // The epoch is checked again because the suspending refresh can let the account change in
        // the meantime. For example, if a logout and a new sign-in happen during the refresh, the
        // new account's token is dropped and null is returned.
        return token.takeIf { delegate.isAccountEpochTokenValid(account) }
    }

    val refreshableSession: UserSession?
        @JvmName("refreshableSessionValue") get() = delegate.getRefreshableSession()

    fun getRefreshableSession(): UserSession? = delegate.getRefreshableSession()

    internal fun readRefreshableSession(): StoredSessionRead = delegate.readRefreshableSession()

    /**
     * The delegate's Boolean is returned unchanged.
     */
    internal fun logoutIfSessionMatches(expected: UserSession): Boolean =
        delegate.logoutIfSessionMatches(expected)

    suspend fun startOtpAuthentication(email: String): Result<Boolean> =
        delegate.startOtpAuthentication(email)

    suspend fun authenticateWithOtp(
        email: String,
        otpCode: String,
    ): Result<LoginOutcome> = delegate.authenticateWithOtp(email, otpCode)

    suspend fun startSmsOtpAuthentication(
        phone: String,
        captchaVerifyParam: String,
    ): Result<Boolean> = delegate.startSmsOtpAuthentication(phone, captchaVerifyParam)

    suspend fun authenticateWithSmsOtp(
        phone: String,
        code: String,
    ): Result<LoginOutcome> = delegate.authenticateWithSmsOtp(phone, code)

    suspend fun authenticateWithGoogle(
        idToken: String,
        nonce: String,
    ): Result<LoginOutcome> = delegate.authenticateWithGoogle(
        idToken = idToken,
        nonce = nonce,
    )

    suspend fun authenticateWithApple(
        ticket: String,
        rawNonce: String,
        expectedState: String,
    ): Result<LoginOutcome> = delegate.authenticateWithApple(
        ticket = ticket,
        rawNonce = rawNonce,
        expectedState = expectedState,
    )

    /**
     * pending is the SessionLimitReached outcome from an earlier authenticate call, and it is
     * passed back as is.
     */
    suspend fun takeoverSession(
        pending: LoginOutcome.SessionLimitReached,
    ): Result<LoginOutcome> = delegate.takeoverSession(pending)

    suspend fun startBindPhoneAuthentication(
        phone: String,
        captchaVerifyParam: String,
    ): Result<Boolean> = delegate.startBindPhoneAuthentication(phone, captchaVerifyParam)

    suspend fun verifyBindPhone(
        phone: String,
        otpCode: String,
    ): Result<BindPhoneVerifyData> = delegate.verifyBindPhone(phone, otpCode)

    suspend fun startBindEmailAuthentication(email: String): Result<Boolean> =
        delegate.startBindEmailAuthentication(email)

    suspend fun verifyBindEmail(
        email: String,
        otpCode: String,
    ): Result<BindEmailVerifyData> = delegate.verifyBindEmail(email, otpCode)

    /**
     * The two flags default to false here and are always passed by name, so any defaults the
     * delegate declares never apply through this wrapper.
     */
    suspend fun bindGoogleAccount(
        idToken: String,
        nonce: String,
        transferFromOtherAccount: Boolean = false,
        acceptOtherAccountCannotSignIn: Boolean = false,
    ): Result<BindGoogleData> = delegate.bindGoogleAccount(
        idToken = idToken,
        nonce = nonce,
        transferFromOtherAccount = transferFromOtherAccount,
        acceptOtherAccountCannotSignIn = acceptOtherAccountCannotSignIn,
    )

    suspend fun bindAppleAccount(
        ticket: String,
        rawNonce: String,
        expectedState: String,
        transferFromOtherAccount: Boolean = false,
        acceptOtherAccountCannotSignIn: Boolean = false,
    ): Result<BindAppleData> = delegate.bindAppleAccount(
        ticket = ticket,
        rawNonce = rawNonce,
        expectedState = expectedState,
        transferFromOtherAccount = transferFromOtherAccount,
        acceptOtherAccountCannotSignIn = acceptOtherAccountCannotSignIn,
    )

    /**
     * A null expectedEpoch is forwarded as null.
     */
    suspend fun getBoundIdentities(expectedEpoch: AccountEpochToken? = null): Result<IdentitiesData> =
        delegate.getBoundIdentities(expectedEpoch)

    suspend fun unbindGoogleAccount(): Result<UnbindIdentityData> = delegate.unbindGoogleAccount()

    suspend fun unbindAppleAccount(): Result<UnbindIdentityData> = delegate.unbindAppleAccount()

    suspend fun startAccountDeletion(): Result<AccountDeletionStartData> =
        delegate.startAccountDeletion()

    suspend fun verifyAccountDeletion(code: String): Result<AccountDeletionStateData> =
        delegate.verifyAccountDeletion(code)

    suspend fun verifyAccountDeletionWithGoogle(
        idToken: String,
        nonce: String,
    ): Result<AccountDeletionStateData> = delegate.verifyAccountDeletionWithGoogle(
        idToken = idToken,
        nonce = nonce,
    )

    suspend fun verifyAccountDeletionWithApple(
        ticket: String,
        rawNonce: String,
        expectedState: String,
    ): Result<AccountDeletionStateData> = delegate.verifyAccountDeletionWithApple(
        ticket = ticket,
        rawNonce = rawNonce,
        expectedState = expectedState,
    )

    suspend fun cancelAccountDeletion(
        pendingSession: UserSession,
    ): Result<AccountDeletionStateData> = delegate.cancelAccountDeletion(pendingSession)

    /**
     * The block body makes this function return Unit, whatever the delegate call returns.
     */
    suspend fun abandonPendingDeletionAccount(pendingSession: UserSession) {
        delegate.abandonPendingDeletionAccount(pendingSession)
    }

    /**
     * These four overrides forward directly to the delegate with no checks added.
     */
    override fun getAuthMethod(): AuthMethod = delegate.getAuthMethod()

    override fun getAuthToken(): String? = delegate.getAuthToken()

    override fun getCurrentUserId(): String? = delegate.getCurrentUserId()

    override fun isAuthenticated(): Boolean = delegate.isAuthenticated()

    // Property forms of the four calls above; callers read them both ways.
    val authMethod: AuthMethod @JvmName("authMethodValue") get() = getAuthMethod()
    /**
     * These properties call the override functions above rather than the delegate, so both forms
     * always give the same value.
     */
    val authToken: String? @JvmName("authTokenValue") get() = getAuthToken()
    val currentUserId: String? @JvmName("currentUserIdValue") get() = getCurrentUserId()
    /**
     * A Boolean property named isAuthenticated would get the JVM getter isAuthenticated(), which
     * collides with the override function, hence the rename.
     */
    val isAuthenticated: Boolean @JvmName("isAuthenticatedValue") get() = isAuthenticated()

    override fun logout() = delegate.logout()

    override fun logoutAndRevokeSession() = delegate.logoutAndRevokeSession()

    /**
     * staleIdToken is passed through untouched, and the delegate's RefreshResult is returned as
     * is.
     */
    override suspend fun refreshToken(staleIdToken: String?): RefreshResult =
        delegate.refreshToken(staleIdToken)

    override fun setUserId(userId: String) = delegate.setUserId(userId)

    companion object {
        // Each call builds a new wrapper around whatever ProxyAuthManager.getInstance returns for
        // the context. The wrapper holds no state of its own, so wrappers over the same delegate
        // behave alike.
        fun getInstance(context: Context): HybridAuthManager =
            HybridAuthManager(ProxyAuthManager.getInstance(context))
    }
}
