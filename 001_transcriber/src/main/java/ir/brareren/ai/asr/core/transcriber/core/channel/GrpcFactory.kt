/*
 * Declares how the transcriber obtains a gRPC channel and opens a bidirectional speech recognition
 * stream on it, getting back the observer that request messages are written to.
 */
package ir.brareren.ai.asr.core.transcriber.core.channel

import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import io.grpc.ManagedChannel
import io.grpc.stub.StreamObserver

internal interface GrpcFactory {
    fun createManagedChannel(): ManagedChannel

    /**
     * Responses arrive on responseObserver; requests go through the returned observer, so the
     * channel must be created first by createManagedChannel.
     */
    fun createRequestObserver(
        managedChannel: ManagedChannel,
        responseObserver: StreamObserver<StreamingRecognizeResponse>
    ): StreamObserver<StreamingRecognizeRequest>
}
