/*
 * The states a transcriber reports through its callback; TextReceived carries the text so far,
 * Error carries its cause, and Completed carries nothing.
 */
package ir.brareren.ai.asr.core.transcriber.model

import ir.brareren.ai.asr.model.temporal.TemporalString

internal sealed class TranscriberState {
    object Free : TranscriberState()
    object Loading : TranscriberState()
    class TextReceived(val text: TemporalString) : TranscriberState()
    class Completed : TranscriberState()
    object Cancelled : TranscriberState()
    class Error(val e: Throwable) : TranscriberState()
}
