/*
 * Enumerates the three modes a delete record can run in.
 */
package com.bravavio.aiows.android.home.multiselect

enum class HomeDeleteMode {
    CLOUD,
    MANUAL,
    LOCAL,
}
