/*
 * Declares text recognition from raw image bytes, for one image or a list, each with a blocking
 * worker-thread form and a suspending form.
 */
package ir.brareren.ai.textrecognition.core

import androidx.annotation.WorkerThread
import ir.brareren.ai.textrecognition.model.TextRecognitionResult

interface TextRecognizer {

    @WorkerThread
    fun recognize(imageFile: ByteArray): TextRecognitionResult
    suspend fun recognizeSuspending(imageFile: ByteArray): TextRecognitionResult

    @WorkerThread
    fun recognize(imageFiles: List<ByteArray>): List<TextRecognitionResult>
    suspend fun recognizeSuspending(imageFiles: List<ByteArray>): List<TextRecognitionResult>
}
