/*
 * Builds the gRPC channel to the configured endpoint and opens a streaming recognition call on it.
 * Below API 21 the channel is built with the OkHttp provider, modern TLS and DNS name resolution;
 * from API 21 on, AndroidChannelBuilder is used with transport security. The streaming call
 * attaches ServiceCredentials, built from the configured service and token, as per-call
 * credentials. Callbacks run on a cached thread pool.
 */
package ir.brareren.ai.asr.core.transcriber.core.channel

import ai.voice.asr.v1.SpeechGrpc
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import android.os.Build
import com.squareup.okhttp.ConnectionSpec
import io.grpc.ManagedChannel
import io.grpc.android.AndroidChannelBuilder
import io.grpc.internal.DnsNameResolverProvider
import io.grpc.okhttp.OkHttpChannelProvider
import io.grpc.stub.StreamObserver
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.textrecognition.core.credential.ServiceCredentials
import java.util.concurrent.Executors

@Suppress("DEPRECATION")
internal class GrpcFactoryImpl(private val configurations: TranscriberConfigurations) :
    GrpcFactory {
    override fun createManagedChannel(): ManagedChannel {
        // SDK level 21 decides the transport: older devices take the OkHttp provider path, newer
        // ones the Android builder.
        return if (Build.VERSION.SDK_INT < 21) {
            OkHttpChannelProvider().builderForTarget(configurations.endPoint)
                .connectionSpec(ConnectionSpec.MODERN_TLS)
                .nameResolverFactory(DnsNameResolverProvider())
                .build()
        } else {
            AndroidChannelBuilder
                .forTarget(configurations.endPoint)
                .useTransportSecurity()
                .executor(Executors.newCachedThreadPool())
                .build()
        }
    }

    override fun createRequestObserver(
        managedChannel: ManagedChannel,
        responseObserver: StreamObserver<StreamingRecognizeResponse>
    ): StreamObserver<StreamingRecognizeRequest> =
        ServiceCredentials(
            configurations.service,
            configurations.token,
        ).run {
            SpeechGrpc.newStub(managedChannel)
                .withExecutor(Executors.newCachedThreadPool())
                .withCallCredentials(this)
                .streamingRecognize(responseObserver)
        }
}
