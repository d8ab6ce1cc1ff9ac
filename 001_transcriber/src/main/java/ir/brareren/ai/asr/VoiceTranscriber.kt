package ir.brareren.ai.asr

import android.Manifest
import androidx.annotation.RequiresPermission
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState
import ir.brareren.ai.asr.model.temporal.TemporalString

/**
 * Records the microphone and transcribes it while it records.
 */
interface VoiceTranscriber : AsrEngine {
    val isRecording: Boolean

    /**
     * The text of this session so far; empty before any.
     */
    val currentTranscribedText: TemporalString

    fun setStateCallback(callback: AsrStateCallback<VoiceTranscriberState>?)

    fun setRecordingStateCallback(callback: AsrStateCallback<VoiceTranscriberRecordingProgressState>?)

    /**
     * Begins a new session: records and streams until stop or cancel.
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    fun start()

    /**
     * Ends recording; TranscribeFinished follows once the server has sent the rest.
     */
    fun stop()

    fun cancel()

    fun release()
}
