package ir.brareren.ai.asr.model.state

/**
 * One recorded buffer: its peak amplitude out of maxAmplitude, and the milliseconds recorded so far.
 */
data class VoiceTranscriberRecordingProgressState(
    val amplitude: Int,
    val maxAmplitude: Int,
    val currentDuration: Long,
)
