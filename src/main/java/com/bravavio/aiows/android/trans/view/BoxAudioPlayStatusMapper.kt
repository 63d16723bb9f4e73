/*
 * Turns an integer status and a network flag into the hint to show. Each known status has one hint
 * for when the API network is available and a waiting or network-unavailable hint for when it is
 * not.
 */
package com.bravavio.aiows.android.trans.view

object BoxAudioPlayStatusMapper {
    enum class StatusHint {
        UPLOAD_PENDING,
        UPLOAD_COMPLETION_PENDING,
        UPLOAD_WAITING_NETWORK,
        UPLOAD_COMPLETION_WAITING_NETWORK,
        UPLOAD_FAILED,
        UPLOAD_FAILED_NETWORK_UNAVAILABLE,
        CARD_CREATION_PENDING,
        CARD_CREATION_WAITING_NETWORK,
        CREATE_FAILED,
        CREATE_FAILED_NETWORK_UNAVAILABLE,
        HIDDEN
    }

    /**
     * For example, map(2, false) gives UPLOAD_FAILED_NETWORK_UNAVAILABLE. Statuses 3 and 4 share
     * the card-creation hints, and any status outside 0..5, including negatives, gives HIDDEN
     * whatever the flag.
     */
    fun map(status: Int, apiNetworkAvailable: Boolean): StatusHint = when (status) {
        0 -> if (apiNetworkAvailable) StatusHint.UPLOAD_PENDING else StatusHint.UPLOAD_WAITING_NETWORK
        1 -> if (apiNetworkAvailable) StatusHint.UPLOAD_COMPLETION_PENDING else StatusHint.UPLOAD_COMPLETION_WAITING_NETWORK
        2 -> if (apiNetworkAvailable) StatusHint.UPLOAD_FAILED else StatusHint.UPLOAD_FAILED_NETWORK_UNAVAILABLE
        3,
        4 -> if (apiNetworkAvailable) StatusHint.CARD_CREATION_PENDING else StatusHint.CARD_CREATION_WAITING_NETWORK
        5 -> if (apiNetworkAvailable) StatusHint.CREATE_FAILED else StatusHint.CREATE_FAILED_NETWORK_UNAVAILABLE
        else -> StatusHint.HIDDEN
    }
}
