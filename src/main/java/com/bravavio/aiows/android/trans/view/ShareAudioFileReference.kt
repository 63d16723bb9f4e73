/*
 * Wraps the activity's share action as a plain function that takes a file.
 */
package com.bravavio.aiows.android.trans.view

import java.io.File

internal class ShareAudioFileReference(private val activity: AudioPlayV3Activity) : (File) -> Unit {
    override fun invoke(file: File) {
        activity.shareAudioFile(file)
    }
}
