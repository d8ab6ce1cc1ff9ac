/*
 * Sends image bytes to a gRPC text-recognition service and maps the reply into results. The
 * channel is created lazily on first call, not at construction, and the blocking stub is then
 * built over that same channel. Each blocking call sends one request with an image entry per
 * input, and the suspending variants run it on the IO dispatcher.
 */
package ir.brareren.ai.textrecognition.core

import com.google.protobuf.ByteString
import io.grpc.Channel
import ir.brareren.ai.textrecognition.ImageRequest
import ir.brareren.ai.textrecognition.RecognizeRequest
import ir.brareren.ai.textrecognition.TextRecognitionGrpc
import ir.brareren.ai.textrecognition.core.channel.GrpcFactory
import ir.brareren.ai.textrecognition.model.TextRecognitionResult
import ir.brareren.ai.textrecognition.model.toTextRecognitionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TextRecognizerImpl(
    grpcFactory: GrpcFactory
) : TextRecognizer {

    internal val channel: Channel by lazy {
        grpcFactory.provideChannel()
    }

    private val blockingGrpc: TextRecognitionGrpc.TextRecognitionBlockingStub by lazy {
        grpcFactory.provideBlockingGrpcStub(channel)
    }

    override fun recognize(imageFile: ByteArray): TextRecognitionResult = RecognizeRequest
        .newBuilder()
        .apply {
            // ByteString.copyFrom copies the array, so later changes to imageFile do not alter the
            // request being sent.
            ImageRequest.newBuilder().setImage(ByteString.copyFrom(imageFile)).build().let { addImageRequests(it) }
        }
        .let { blockingGrpc.recognize(it.build()) }
        .toTextRecognitionResult()
        .let { it[0] }

    override suspend fun recognizeSuspending(imageFile: ByteArray): TextRecognitionResult = withContext(Dispatchers.IO) {
        recognize(imageFile)
    }

    override fun recognize(imageFiles: List<ByteArray>): List<TextRecognitionResult> = RecognizeRequest
        .newBuilder()
        .apply {
            // Images are added in list order, one entry each, and an empty list sends a request
            // with no images.
            imageFiles.map { ImageRequest.newBuilder().setImage(ByteString.copyFrom(it)).build() }.forEach { addImageRequests(it) }
        }
        .let { blockingGrpc.recognize(it.build()) }
        .toTextRecognitionResult()

    override suspend fun recognizeSuspending(imageFiles: List<ByteArray>): List<TextRecognitionResult> = withContext(Dispatchers.IO){
        recognize(imageFiles)
    }
}
