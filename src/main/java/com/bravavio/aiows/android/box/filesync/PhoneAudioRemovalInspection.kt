package com.bravavio.aiows.android.box.filesync

/** What an inspection found before an imported audio file is removed from the phone. */
internal sealed interface PhoneAudioRemovalInspection {
    /** The file is already gone. */
    object Missing : PhoneAudioRemovalInspection

    /** The import proof still verifies for the account, so the file may be removed. */
    object Removable : PhoneAudioRemovalInspection

    /** The file stays: its proof is gone or no longer verifies. */
    object Retained : PhoneAudioRemovalInspection
}
