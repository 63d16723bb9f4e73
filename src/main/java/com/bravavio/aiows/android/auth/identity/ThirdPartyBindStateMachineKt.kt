/*
 * Maps each identity mutation to its concurrent-change recovery; the exhaustive when needs a
 * branch for every new mutation.
 */
@file:JvmName("ThirdPartyBindStateMachineKt")

package com.bravavio.aiows.android.auth.identity

fun concurrentRetryMode(mutation: IdentityMutation): ConcurrentRetryMode =
    when (mutation) {
        IdentityMutation.BIND -> ConcurrentRetryMode.NEW_AUTHORIZATION
        IdentityMutation.UNBIND -> ConcurrentRetryMode.SAME_REQUEST
    }
