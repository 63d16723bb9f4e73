/*
 * Names the two identity changes, which concurrentRetryMode maps to a recovery policy.
 */
package com.bravavio.aiows.android.auth.identity

enum class IdentityMutation {
    BIND,
    UNBIND,
}
