package ir.brareren.ai.asr.model.state

import ir.brareren.ai.asr.model.temporal.TemporalString

/**
 * The states of recording and transcribing. The paused ones and the duration limit are declared for
 * engines that pause or limit recording; the voice transcriber does neither.
 */
sealed class VoiceTranscriberState {
    object Free : VoiceTranscriberState()
    object Loading : VoiceTranscriberState()
    object RecordCanceledByDurationLimit : VoiceTranscriberState()
    object RecordCancelled : VoiceTranscriberState()
    object RecordPaused : VoiceTranscriberState()
    object RecordFinished : VoiceTranscriberState()
    object TranscribePaused : VoiceTranscriberState()
    object TranscribeCanceled : VoiceTranscriberState()
    class RecordError(val e: Throwable) : VoiceTranscriberState()
    class TextReceived(val text: TemporalString) : VoiceTranscriberState()
    class TranscribeFinished(val text: TemporalString) : VoiceTranscriberState()
    class TranscribeError(val e: Throwable) : VoiceTranscriberState()
}
