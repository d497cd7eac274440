package com.mitazo.mubr01.demo.ui

import android.media.AudioManager
import android.media.ToneGenerator

/** Short read-feedback tone. */
class Beeper {
    private val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)

    fun beep() {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
    }

    fun release() = tone.release()
}
