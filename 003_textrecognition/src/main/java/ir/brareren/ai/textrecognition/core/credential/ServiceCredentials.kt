/*
 * Supplies per-call gRPC credentials. For each call, a job on the app executor builds metadata
 * holding the service and token values and hands it to the applier. If that work throws, the call
 * fails as UNAUTHENTICATED.
 */
package ir.brareren.ai.textrecognition.core.credential

import io.grpc.CallCredentials
import io.grpc.Metadata
import io.grpc.Metadata.ASCII_STRING_MARSHALLER
import io.grpc.Status
import java.util.concurrent.Executor

class ServiceCredentials(
    private val service: String,
    private val token: String
) : CallCredentials() {
    override fun applyRequestMetadata(
        requestInfo: CallCredentials.RequestInfo?,
        appExecutor: Executor?,
        applier: CallCredentials.MetadataApplier?
    ) {
        // Header work runs only on the supplied executor. When the executor is null, no job is
        // scheduled and the applier is never called.
        appExecutor?.execute {
            try {
                if (applier != null) {
                    // Both keys use the ASCII marshaller, so the values are sent as text headers
                    // named service and token.
                    val headers = Metadata().apply {
                        put(
                            /* key = */ Metadata.Key.of(
                            "service",
                            ASCII_STRING_MARSHALLER
                        ),
                            /* value = */ service
                        )
                        put(
                            /* key = */ Metadata.Key.of(
                            "token",
                            ASCII_STRING_MARSHALLER
                        ),
                            /* value = */ token
                        )
                    }
                    applier.apply(headers)
                }
            } catch (e: RuntimeException) {
                // Any RuntimeException thrown while building or applying the headers becomes an
                // UNAUTHENTICATED failure, with the original exception kept as the cause.
                applier?.fail(Status.UNAUTHENTICATED.withCause(e))
            }
        }
    }

    override fun thisUsesUnstableApi() {}
}
