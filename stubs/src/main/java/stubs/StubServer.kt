/*
 * STAND-IN, not part of the SDK: it replaces the speech server (ai.voice.asr.v1.Speech) and the
 * text-recognition server (TextRecognition), which can't be had here, for the tests and the example.
 * One gRPC server over TLS on 127.0.0.1 (port: -Dstub.port, certificate and key in -Dstub.dir). Speech
 * goes to Debian's pocketsphinx (en-us model: it hears English whatever language the client asks), text
 * recognition to Debian's tesseract. Every call must carry the "service" and "token" headers.
 */
package stubs

import ai.voice.asr.v1.SpeechGrpc
import ai.voice.asr.v1.SpeechOuterClass.Duration
import ai.voice.asr.v1.SpeechOuterClass.RecognitionConfig
import ai.voice.asr.v1.SpeechOuterClass.SpeechRecognitionAlternative
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognitionResult
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeRequest
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import ai.voice.asr.v1.SpeechOuterClass.WordInfo
import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.TlsServerCredentials
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import ir.brareren.ai.textrecognition.BoundaryPolygon
import ir.brareren.ai.textrecognition.BoundaryPolygonWithText
import ir.brareren.ai.textrecognition.ImageResponse
import ir.brareren.ai.textrecognition.Point
import ir.brareren.ai.textrecognition.RecognizeRequest
import ir.brareren.ai.textrecognition.RecognizeResponse
import ir.brareren.ai.textrecognition.TextRecognitionGrpc
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import kotlin.concurrent.thread

fun main() {
    val port = System.getProperty("stub.port", "50443").toInt()
    val dir = File(System.getProperty("stub.dir", "."))
    val credentials = TlsServerCredentials.create(File(dir, "cert.pem"), File(dir, "key.pem"))
    val server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", port), credentials)
        .addService(ServerInterceptors.intercept(SpeechService(), RequireHeaders))
        .addService(ServerInterceptors.intercept(TextRecognitionService(), RequireHeaders))
        .build()
        .start()
    println("stub server listening on 127.0.0.1:${server.port}")
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdownNow() })
    server.awaitTermination()
}

/** Ends a call without both the service and the token header UNAUTHENTICATED. */
object RequireHeaders : ServerInterceptor {
    private val keys = listOf("service", "token").map { Metadata.Key.of(it, Metadata.ASCII_STRING_MARSHALLER) }

    override fun <Q, R> interceptCall(call: ServerCall<Q, R>, headers: Metadata, next: ServerCallHandler<Q, R>): ServerCall.Listener<Q> {
        if (keys.all { headers.containsKey(it) }) return next.startCall(call, headers)
        call.close(Status.UNAUTHENTICATED.withDescription("service and token headers are required"), Metadata())
        return object : ServerCall.Listener<Q>() {}
    }
}

class SpeechService : SpeechGrpc.SpeechImplBase() {
    override fun streamingRecognize(responses: StreamObserver<StreamingRecognizeResponse>) =
        object : StreamObserver<StreamingRecognizeRequest> {
            private var recognizer: Process? = null
            @Volatile
            private var failed = false

            override fun onNext(request: StreamingRecognizeRequest) {
                if (failed) return
                val process = recognizer
                if (process != null) {
                    try {
                        process.outputStream.apply { write(request.audioContent.toByteArray()) }.flush()
                    } catch (e: IOException) {
                        fail(Status.INTERNAL.withDescription("pocketsphinx stopped: $e"))
                    }
                    return
                }
                val config = request.streamingConfig.config
                if (!request.hasStreamingConfig() || config.encoding != RecognitionConfig.AudioEncoding.LINEAR16 ||
                    config.sampleRateHertz != 16000
                ) return fail(Status.INVALID_ARGUMENT.withDescription("the first request must configure LINEAR16 at 16000 Hz"))
                recognizer = ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin", "-time", "yes", "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .also { thread { sendUtterances(it) } }
            }

            /**
             * pocketsphinx prints, per utterance, its text and then a line "word start end posterior" per
             * word, ending with </s>. Each utterance goes out as one final result; at the end of the audio
             * what is left goes too, and the call completes.
             */
            private fun sendUtterances(process: Process) {
                val words = mutableListOf<WordInfo>()
                fun send() {
                    if (words.isEmpty() || failed) return
                    val alternative = SpeechRecognitionAlternative.newBuilder().addAllWords(words)
                    val result = StreamingRecognitionResult.newBuilder().setIsFinal(true).addAlternatives(alternative)
                    synchronized(responses) { responses.onNext(StreamingRecognizeResponse.newBuilder().addResults(result).build()) }
                    words.clear()
                }
                process.inputStream.bufferedReader().forEachLine { line ->
                    val parts = line.trim().split(Regex("\\s+"))
                    val start = parts.getOrNull(1)?.toDoubleOrNull()
                    val end = parts.getOrNull(2)?.toDoubleOrNull()
                    if (parts.size != 4 || start == null || end == null) return@forEachLine
                    // "will(2)" is pocketsphinx's second pronunciation of "will"
                    words += WordInfo.newBuilder().setWord(parts[0].replace(Regex("\\(\\d+\\)$"), ""))
                        .setStartTime(duration(start)).setEndTime(duration(end)).build()
                    if (parts[0] == "</s>") send()
                }
                send()
                synchronized(responses) { if (!failed) responses.onCompleted() }
            }

            private fun fail(status: Status) {
                failed = true
                recognizer?.destroy()
                synchronized(responses) { responses.onError(status.asRuntimeException()) }
            }

            override fun onError(t: Throwable) {
                failed = true
                recognizer?.destroy()
            }

            override fun onCompleted() {
                if (failed) return
                val process = recognizer ?: return synchronized(responses) { responses.onCompleted() }
                process.outputStream.close()
            }
        }

    private fun duration(seconds: Double): Duration {
        val millis = Math.round(seconds * 1000)
        return Duration.newBuilder().setSeconds(millis / 1000).setNanos((millis % 1000).toInt() * 1_000_000).build()
    }
}

class TextRecognitionService : TextRecognitionGrpc.TextRecognitionImplBase() {
    override fun recognize(request: RecognizeRequest, responses: StreamObserver<RecognizeResponse>) {
        val images = try {
            request.imageRequestsList.map { read(it.image.toByteArray()) }
        } catch (e: IllegalArgumentException) {
            return responses.onError(Status.INVALID_ARGUMENT.withDescription(e.message).asRuntimeException())
        }
        responses.onNext(RecognizeResponse.newBuilder().addAllImageResponses(images).build())
        responses.onCompleted()
    }

    /**
     * tesseract's tsv: a level-4 row per text line with its box, then a level-5 row per word with its
     * confidence (0-100). One BoundaryPolygonWithText per line that has words.
     */
    private fun read(image: ByteArray): ImageResponse {
        val process = ProcessBuilder("tesseract", "-", "-", "--dpi", "300", "-l", "eng", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        process.outputStream.use { it.write(image) }
        val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }
        require(process.waitFor() == 0) { "tesseract could not read image ${image.size} bytes long" }
        val response = ImageResponse.newBuilder()
        rows.filter { it[0] == "4" }.forEach { line ->
            val words = rows.filter { it[0] == "5" && it.subList(1, 5) == line.subList(1, 5) && it.getOrElse(11) { "" }.isNotBlank() }
            if (words.isEmpty()) return@forEach
            val (left, top, width, height) = line.subList(6, 10).map { it.toFloat() }
            val corners = listOf(left to top, left + width to top, left + width to top + height, left to top + height)
            response.addBoundaryPolygonsWithText(
                BoundaryPolygonWithText.newBuilder()
                    .setText(words.joinToString(" ") { it[11] })
                    .setConfidence(words.map { it[10].toFloat() }.average().toFloat() / 100)
                    .setBoundaryPolygon(BoundaryPolygon.newBuilder().addAllPoints(corners.map { (x, y) ->
                        Point.newBuilder().setX(x).setY(y).build()
                    }))
            )
        }
        return response.build()
    }
}
