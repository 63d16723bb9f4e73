/*
 * An IOException whose message is the name of the failure reason it carries.
 */
package com.bravavio.aiows.android.trans

import java.io.IOException

class CloudAudioLoadFailure(
    val reason: CloudRecordingAudioFailure,
) : IOException(reason.name)
