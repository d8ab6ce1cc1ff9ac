/*
 * Builds a TLS channel to the configured endpoint and wraps it in a blocking recognition stub that
 * adds service and token credentials to its calls. provideChannel supplies the channel that
 * provideBlockingGrpcStub then wraps.
 */
package ir.brareren.ai.textrecognition.core.channel

import android.content.Context
import io.grpc.Channel
import io.grpc.android.AndroidChannelBuilder
import ir.brareren.ai.textrecognition.TextRecognitionConfigurations
import ir.brareren.ai.textrecognition.TextRecognitionGrpc
import ir.brareren.ai.textrecognition.core.credential.ServiceCredentials

internal class GrpcFactoryImpl(
    private val context: Context,
    private val configurations: TextRecognitionConfigurations,
) : GrpcFactory {
    override fun provideChannel(): Channel {
        // Each call builds a new channel. The context lets the Android builder follow network
        // changes, and useTransportSecurity makes the connection use TLS.
        return AndroidChannelBuilder.forTarget(configurations.endPoint)
            .context(context)
            .useTransportSecurity()
            .build()
    }

    override fun provideBlockingGrpcStub(
        channel: Channel,
    ): TextRecognitionGrpc.TextRecognitionBlockingStub {
        // The credentials are attached to the stub, so every RPC made through it carries both
        // headers.
        return TextRecognitionGrpc.newBlockingStub(channel)
            .withCallCredentials(ServiceCredentials(configurations.service, configurations.token))
    }
}
