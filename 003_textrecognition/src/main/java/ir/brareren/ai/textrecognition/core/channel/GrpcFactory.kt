/*
 * Abstracts creation of the gRPC channel and of a blocking recognition stub that runs over it.
 */
package ir.brareren.ai.textrecognition.core.channel

import io.grpc.Channel
import ir.brareren.ai.textrecognition.TextRecognitionGrpc

interface GrpcFactory {
    fun provideChannel(): Channel

    fun provideBlockingGrpcStub(channel: Channel): TextRecognitionGrpc.TextRecognitionBlockingStub
}
