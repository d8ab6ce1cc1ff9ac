/*
 * Drives TranscriberImpl against a fake factory that records each request and keeps the response
 * observer. Each test therefore plays the server by hand and reads the resulting states from a
 * queue. The tests cover the request order, with the config first and then the audio. They also
 * cover how interim and final results build the text, how gRPC errors map to states, completion
 * after finishing with or without the timeout, and cancelling.
 */
package ir.brareren.ai.asr.core.transcriber.core

import ai.voice.asr.v1.SpeechOuterClass.Duration
import ai.voice.asr.v1.SpeechOuterClass.SpeechRecognitionAlternative
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognitionResult
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import ai.voice.asr.v1.SpeechOuterClass.WordInfo
import io.grpc.ManagedChannel
import io.grpc.Status
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.StreamObserver
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactory
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactoryImpl
import ir.brareren.ai.asr.core.transcriber.exception.ServerTranscribeException
import ir.brareren.ai.asr.core.transcriber.exception.ServerUnreachableException
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TranscriberImplTest {
    /** A server the test plays: it keeps the requests and hands the test the response stream. */
    private class TestGrpcFactory : GrpcFactory {
        val requests = mutableListOf<StreamingRecognizeRequest>()
        var halfClosed = false
        lateinit var responses: StreamObserver<StreamingRecognizeResponse>

        /**
         * The fake observer below never uses this channel, so its closed-port target makes no
         * difference here.
         */
        override fun createManagedChannel(): ManagedChannel = OkHttpChannelBuilder.forTarget("localhost:1").usePlaintext().build()

        override fun createRequestObserver(
            managedChannel: ManagedChannel,
            responseObserver: StreamObserver<StreamingRecognizeResponse>
        ): StreamObserver<StreamingRecognizeRequest> {
            // Kept so a test can push responses, errors or completion as the server would.
            responses = responseObserver
            return object : StreamObserver<StreamingRecognizeRequest> {
                override fun onNext(value: StreamingRecognizeRequest) { requests += value }
                override fun onError(t: Throwable) {}
                /**
                 * On the request side, onCompleted is the client's half-close, which
                 * offeringFinished triggers.
                 */
                override fun onCompleted() { halfClosed = true }
            }
        }
    }

    private val factory = TestGrpcFactory()
    private val states = LinkedBlockingQueue<TranscriberState>()

    private fun transcriber(configurations: TranscriberConfigurations = configurations(), grpcFactory: GrpcFactory = factory) =
        TranscriberImpl(grpcFactory, configurations).also { it.callback = { state -> states.add(state) } }

    /**
     * The separator " | " makes sentence boundaries visible in the expected texts.
     */
    private fun configurations(endPoint: String = "localhost:1", timeout: Long = 5000) =
        TranscriberConfigurations(endPoint, "asr", "token", " | ", timeout)

    /**
     * Returns null after 20 seconds with no state, which makes the following cast or assertion
     * fail.
     */
    private fun next() = states.poll(20, TimeUnit.SECONDS)

    /** Word i spans i s to i + 1.5 s. */
    private fun response(final: Boolean, vararg words: String) = StreamingRecognizeResponse.newBuilder().addResults(
        StreamingRecognitionResult.newBuilder().setIsFinal(final).addAlternatives(
            SpeechRecognitionAlternative.newBuilder().addAllWords(words.mapIndexed { i, word ->
                WordInfo.newBuilder().setWord(word).setStartTime(Duration.newBuilder().setSeconds(i.toLong()))
                    .setEndTime(Duration.newBuilder().setSeconds(i + 1L).setNanos(500_000_000)).build()
            })
        )
    ).build()

    @Test
    fun interimResultsReplaceTheLastSentenceAndFinalOnesCloseIt() {
        val transcriber = transcriber()
        // The first offer opens the stream: Loading, then a config request at 16 kHz, then the two
        // bytes as the second request.
        transcriber.offer(byteArrayOf(1, 2))
        assertTrue(next() is TranscriberState.Loading)
        assertEquals(16000, factory.requests[0].streamingConfig.config.sampleRateHertz)
        assertEquals(2, factory.requests[1].audioContent.size())

        // Even an empty response reports a TextReceived, with empty text.
        factory.responses.onNext(StreamingRecognizeResponse.getDefaultInstance())
        assertEquals("", (next() as TranscriberState.TextReceived).text.toString())

        // Traced: interim "a" gives "a". The final "a <sil> b" drops <sil> and closes the sentence
        // with a period, giving "a b.". Interim "c" starts a new sentence after the separator, and
        // the final "c d" closes it.
        val texts = listOf(response(false, "a"), response(true, "a", "<sil>", "b"), response(false, "c"), response(true, "c", "d"))
            .map { factory.responses.onNext(it); (next() as TranscriberState.TextReceived).text.toString() }
        assertEquals(listOf("a", "a b.", "a b. | c", "a b. | c d."), texts)
        // Times come from the words: the first sentence starts at word 0, time 0, and "d" is index
        // 1, ending at 2.5 s, so the span is 0 to 2500 ms.
        assertEquals(0L, transcriber.transcribedText.startTime)
        assertEquals(2500L, transcriber.transcribedText.endTime)
    }

    @Test
    fun serverErrorsMapToStates() {
        // The real factory on a closed port reports Loading, then ServerUnreachableException.
        transcriber(configurations("localhost:1"), GrpcFactoryImpl(configurations("localhost:1"))).offer(byteArrayOf(0))
        assertTrue(next() is TranscriberState.Loading)
        assertTrue((next() as TranscriberState.Error).e is ServerUnreachableException)

        transcriber().offer(byteArrayOf(0))
        next()
        // INVALID_ARGUMENT maps to ServerTranscribeException, while UNKNOWN below ends the session
        // as Completed.
        factory.responses.onError(Status.INVALID_ARGUMENT.asRuntimeException())
        assertTrue((next() as TranscriberState.Error).e is ServerTranscribeException)

        transcriber().offer(byteArrayOf(0))
        next()
        factory.responses.onError(Status.UNKNOWN.asRuntimeException())
        assertTrue(next() is TranscriberState.Completed)
    }

    @Test
    fun finishingCompletesOnTheServersSilenceUnlessTimeoutIsIgnored() {
        // A 200 ms completion timeout keeps the waits short.
        val transcriber = transcriber(configurations(timeout = 200))
        transcriber.offer(byteArrayOf(0))
        next()
        // offeringFinished(false) half-closes the stream at once and completes after 200 ms
        // without a server reply; a server completion arriving later leaves internalState at 6.
        transcriber.offeringFinished(false)
        assertTrue(factory.halfClosed)
        assertTrue(next() is TranscriberState.Completed)
        assertEquals(6, transcriber.internalState)
        factory.responses.onCompleted()
        assertEquals(6, transcriber.internalState)

        val patient = transcriber(configurations(timeout = 200))
        patient.offer(byteArrayOf(0))
        next()
        // With the timeout ignored, nothing arrives within 600 ms, three times the timeout; only
        // the server's own completion ends the session, leaving internalState at 4 instead of 6.
        patient.offeringFinished(true)
        assertNull(states.poll(600, TimeUnit.MILLISECONDS))
        factory.responses.onCompleted()
        assertTrue(next() is TranscriberState.Completed)
        assertEquals(4, patient.internalState)
    }

    @Test
    fun cancelStopsSendingAndIgnoresLaterErrors() {
        val transcriber = transcriber()
        transcriber.offer(byteArrayOf(0))
        next()
        // After cancel, offer sends nothing more: the requests stay at the config plus one audio
        // request, and a later server error reports no state.
        transcriber.offeringCancelled()
        assertTrue(next() is TranscriberState.Cancelled)
        transcriber.offer(byteArrayOf(0))
        assertEquals(2, factory.requests.size)
        factory.responses.onError(Status.INTERNAL.asRuntimeException())
        assertNull(states.poll(100, TimeUnit.MILLISECONDS))
    }
}
