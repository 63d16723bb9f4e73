package com.bravavio.aiows.android.common.network

/**
 * Request tag checked by [MutationAuthorizationInterceptor] right before the
 * request proceeds. [allowed] returns true when the mutation may proceed.
 */
class MutationAuthorization(
    val allowed: () -> Boolean,
)
