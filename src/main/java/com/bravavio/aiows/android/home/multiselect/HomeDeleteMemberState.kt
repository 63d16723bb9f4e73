/*
 * Lists the states a single member of a delete can be in.
 */
package com.bravavio.aiows.android.home.multiselect

enum class HomeDeleteMemberState {
    PENDING,
    UNKNOWN,
    SUCCEEDED,
    REJECTED,
    VERIFIED_TARGET,
}
