/*
 * Streams audio to a gRPC speech recognizer and turns its responses into a growing transcript that
 * is reported through state changes. The first offer opens the channel and request stream, sends
 * the streaming config, then audio; offeringFinished closes the request side and arms a completion
 * watchdog. The response observer folds each result into transcribedSequence, restarts the
 * watchdog while finishing, and moves to a terminal state on completion or error. internalState
 * gates which calls still have an effect, and release tears down the stream, channel, watchdog and
 * callback.
 */
package ir.brareren.ai.asr.core.transcriber.core

import ai.voice.asr.v1.SpeechOuterClass.RecognitionConfig
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognitionConfig
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import io.grpc.ManagedChannel
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.stub.ClientCallStreamObserver
import io.grpc.stub.StreamObserver
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactory
import ir.brareren.ai.asr.core.transcriber.exception.ServerTranscribeException
import ir.brareren.ai.asr.core.transcriber.exception.ServerUnreachableException
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import ir.brareren.ai.asr.core.transcriber.model.temporalString
import ir.brareren.ai.asr.core.transcriber.utils.TimerWatchDog
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringGroup
import timber.log.Timber

internal class TranscriberImpl(
    private val grpcFactory: GrpcFactory,
    private val configurations: TranscriberConfigurations,
) : Transcriber {
    override var callback: ((TranscriberState) -> Unit)? = null
    /**
     * Every assignment, even of an equal value, is pushed to callback on the setting thread, which
     * includes the response observer's callbacks.
     */
    override var state: TranscriberState = TranscriberState.Free
        internal set(value) {
            field = value
            callback?.invoke(value)
        }

    // 0 idle, 1 streaming, 2 failed, 3 finishing, 4 completed, 5 cancelled, 6 timed out, 7 released
    override var internalState: Int = 0
    /**
     * Rebuilt on each read from the non-null slots only, so the trailing empty slot never adds a
     * separator.
     */
    internal val transcribedText: TemporalString
        get() = TemporalStringGroup(transcribedSequence.filterNotNull(), configurations.textSeparator)

    override fun offer(bytes: ByteArray) {
        when (internalState) {
            // The config request is written before any audio so it is the first message on the new
            // stream.
            0 -> {
                initChannelIfNeeded()
                internalState = 1
                state = TranscriberState.Loading
                handleIllegalState { requestObserver?.onNext(StreamingRecognizeRequest.newBuilder().setStreamingConfig(streamingConfig).build()) }
                sendAudio(bytes)
            }
            // In any state other than 0 or 1 the bytes are dropped silently.
            1 -> sendAudio(bytes)
            else -> {}
        }
    }

    override fun offeringFinished(ignoreTimeOut: Boolean) {
        // Stored even when not streaming, so it still governs a watchdog armed later.
        this.ignoreTimeOut = ignoreTimeOut
        if (internalState == 1) finishTransmission()
    }

    private fun finishTransmission() {
        // Set before closing the request side so that responses arriving afterwards see state 3
        // and keep restarting the watchdog.
        internalState = 3
        handleIllegalState { requestObserver?.onCompleted() }
        refreshCompletionWatchDog()
    }

    override fun offeringCancelled() {
        // The stream, channel and watchdog stay as they are until release.
        internalState = 5
        state = TranscriberState.Cancelled
    }

    private fun initChannelIfNeeded() {
        // Created once and reused; only release nulls them, so a later offer builds new ones.
        if (managedChannel == null) managedChannel = grpcFactory.createManagedChannel()
        if (requestObserver == null) requestObserver = grpcFactory.createRequestObserver(
            managedChannel!!,
            responseObserver,
        )
    }

    private val responseObserver = object : StreamObserver<StreamingRecognizeResponse> {
        override fun onNext(response: StreamingRecognizeResponse?) {
            response?.also { processResult(it) }
            // Reported even for a null response; while finishing, each response restarts the
            // timeout.
            state = TranscriberState.TextReceived(transcribedText)
            if (internalState == 3) refreshCompletionWatchDog()
        }

        override fun onError(t: Throwable?) {
            // Codes 4 to 7 are terminal, so an error after completion, cancellation, timeout or
            // release leaves the state alone.
            if (internalState >= 4) return
            watchDog.cancel()
            internalState = 2
            when {
                t is StatusRuntimeException && t.status.code == Status.Code.UNAVAILABLE -> state = TranscriberState.Error(ServerUnreachableException())
                // UNKNOWN is logged but ends the session as Completed, keeping the text gathered
                // so far.
                t is StatusRuntimeException && t.status.code == Status.Code.UNKNOWN -> {
                    Timber.e(t, "Transcribe Server Error: ${t.cause}")
                    state = TranscriberState.Completed()
                }
                t is StatusRuntimeException && t.status.code == Status.Code.INVALID_ARGUMENT -> {
                    Timber.e(t, "Transcribe Server Error: ${t.cause}")
                    state = TranscriberState.Error(ServerTranscribeException(cause = t))
                }
                else -> {
                    Timber.e(t, "Transcribe Server Error: ${t?.cause}")
                    state = TranscriberState.Error(ServerTranscribeException(cause = t))
                }
            }
        }

        override fun onCompleted() {
            // As in onError, a session that has already ended keeps its state.
            if (internalState >= 4) return
            watchDog.cancel()
            internalState = 4
            state = TranscriberState.Completed()
        }
    }

    internal fun refreshCompletionWatchDog() {
        // Each call restarts the timer; when it fires with ignoreTimeOut false the session ends as
        // timed out (6) with Completed, otherwise nothing happens and the server's own completion
        // is awaited.
        watchDog.refresh {
            if (!ignoreTimeOut) {
                internalState = 6
                state = TranscriberState.Completed()
            }
        }
    }

    override fun release() {
        // Set first so that responses or errors raised while the call is cancelled hit the
        // terminal-state guards.
        internalState = 7
        (requestObserver as? ClientCallStreamObserver<*>)?.cancel("Cancelled by client.", null)
        requestObserver = null
        managedChannel?.shutdown()
        managedChannel = null
        watchDog.cancel()
        callback = null
    }

    /**
     * Starts with one null slot standing for the segment still being recognized.
     */
    private val transcribedSequence = mutableListOf<TemporalString?>(null)
    private val watchDog = TimerWatchDog(configurations.completionTimeout)
    private var managedChannel: ManagedChannel? = null
    internal var requestObserver: StreamObserver<StreamingRecognizeRequest>? = null
    private var ignoreTimeOut = false

    /**
     * Interim text overwrites the last slot; final text gets a full stop and opens a new slot.
     * Example: interim "hi" gives ["hi"], final "hi there" gives ["hi there.", null], the next
     * interim fills that null. Blank text is ignored.
     */
    internal fun processResult(value: StreamingRecognizeResponse) {
        value.temporalString.let {
            if (it.isNotBlank()) {
                if (value.getResults(0).isFinal) {
                    transcribedSequence[transcribedSequence.size - 1] = it + "."
                    transcribedSequence.add(null)
                } else transcribedSequence[transcribedSequence.size - 1] = it
            }
        }
    }

    /**
     * An IllegalStateException from the stream is logged as a warning and swallowed instead of
     * reaching the caller.
     */
    private fun handleIllegalState(block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalStateException) {
            Timber.w(e)
        }
    }

    private fun sendAudio(bytes: ByteArray) {
        // Rechecked here so audio is sent only while streaming, not after finishing or cancelling.
        if (internalState == 1) handleIllegalState {
            requestObserver?.onNext(StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(bytes)).build())
        }
    }

    companion object {
        /**
         * 16 kHz single-channel LINEAR16 audio recognized as Persian (fa-IR).
         */
        private val config = RecognitionConfig.newBuilder()
            .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
            .setSampleRateHertz(16000)
            .setEnableSeparateRecognitionPerChannel(true)
            .setAudioChannelCount(1)
            .setLanguageCode("fa-IR")
            .build()

        /**
         * Interim results with single-utterance off keep the stream open across pauses and deliver
         * partial text, which processResult overwrites until a final result arrives.
         */
        private val streamingConfig: StreamingRecognitionConfig = StreamingRecognitionConfig.newBuilder()
            .setConfig(config)
            .setSingleUtterance(false)
            .setInterimResults(true)
            .build()
    }
}
