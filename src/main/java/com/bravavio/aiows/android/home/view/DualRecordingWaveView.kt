package com.bravavio.aiows.android.home.view

import android.content.Context

import com.bravavio.aiows.android.common.view.PhoneRecordingLevelView

/** Waveform view for dual recording, built on the phone recording level view. */
class DualRecordingWaveView @JvmOverloads constructor(
    context: Context,
) : PhoneRecordingLevelView(context)
