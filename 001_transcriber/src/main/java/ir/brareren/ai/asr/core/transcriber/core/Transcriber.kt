package ir.brareren.ai.asr.core.transcriber.core

import ir.brareren.ai.asr.core.transcriber.model.TranscriberState

/**
 * Takes audio in pieces and reports the transcription through callback as it changes.
 */
internal interface Transcriber {
    var callback: ((TranscriberState) -> Unit)?
    val state: TranscriberState
    val internalState: Int

    fun offer(bytes: ByteArray)

    /**
     * No more audio follows. Without ignoreTimeOut, the session completes by itself when the server
     * stays silent for the completion timeout.
     */
    fun offeringFinished(ignoreTimeOut: Boolean)

    fun offeringCancelled()

    fun release()
}
