/*
 * Hands the gRPC factory to each new TextRecognizerImpl. Every call to provideTextRecognizer
 * creates a separate recognizer that shares that factory.
 */
package ir.brareren.ai.textrecognition.core.factory

import ir.brareren.ai.textrecognition.core.TextRecognizer
import ir.brareren.ai.textrecognition.core.TextRecognizerImpl
import ir.brareren.ai.textrecognition.core.channel.GrpcFactory

internal class TextRecognizerFactoryImpl(
    private val grpcFactory: GrpcFactory,
) : TextRecognizerFactory {
    override fun provideTextRecognizer(): TextRecognizer {
        return TextRecognizerImpl(grpcFactory)
    }
}
