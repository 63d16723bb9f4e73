package com.bravavio.aiows.android.common.network

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails a request tagged with [MutationAuthorization] whose `allowed`
 * callback reports false. Untagged requests always proceed.
 */
class MutationAuthorizationInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The tag is looked up on the current request at this point in the chain, so the check
        // runs when the call actually proceeds rather than when the request was built.
        val authorization = chain.request().tag(MutationAuthorization::class.java)
        if (authorization != null && authorization.allowed != null && !authorization.allowed()) {
            // Thrown as IOException so callers see it as a network failure.
            throw IOException("Mutation authorization changed")
        }
        return chain.proceed(chain.request())
    }
}
