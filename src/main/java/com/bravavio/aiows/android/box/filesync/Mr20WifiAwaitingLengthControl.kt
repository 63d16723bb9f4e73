/*
 * Classifies a control input seen while a Wi-Fi transfer awaits its length.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20WifiAwaitingLengthControl {
    /**
     * Keeps the length as unparsed text.
     */
    data class Length(val raw: String) : Mr20WifiAwaitingLengthControl
    data object InvalidLength : Mr20WifiAwaitingLengthControl
    data object Off : Mr20WifiAwaitingLengthControl
    data object Other : Mr20WifiAwaitingLengthControl
}
