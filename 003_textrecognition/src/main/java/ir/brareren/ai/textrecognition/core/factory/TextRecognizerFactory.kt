/*
 * Turns raw endpoint, service and token strings into a ready TextRecognizer. provideFor wraps the
 * three strings in an anonymous configuration object and passes it, with the context, to the gRPC
 * factory. It then asks the implementation factory for the recognizer, so callers never handle
 * channels or credentials themselves.
 */
package ir.brareren.ai.textrecognition.core.factory

import android.content.Context
import ir.brareren.ai.textrecognition.TextRecognitionConfigurations
import ir.brareren.ai.textrecognition.core.TextRecognizer
import ir.brareren.ai.textrecognition.core.channel.GrpcFactoryImpl

interface TextRecognizerFactory {

    fun provideTextRecognizer(): TextRecognizer

    companion object {
        fun provideFor(
            context: Context,
            endPoint: String,
            service: String,
            token: String
        ): TextRecognizer {
            return TextRecognizerFactoryImpl(
                grpcFactory = GrpcFactoryImpl(
                    context = context,
                    configurations = object : TextRecognitionConfigurations {
                        override val endPoint: String = endPoint
                        override val service: String = service
                        override val token: String = token
                    }
                )
            ).provideTextRecognizer()
        }
    }
}
