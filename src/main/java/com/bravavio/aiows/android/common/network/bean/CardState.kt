/*
 * Holds the state string value that marks a card as trashed.
 */
package com.bravavio.aiows.android.common.network.bean

object CardState {
    const val TRASHED = "trashed"
}
