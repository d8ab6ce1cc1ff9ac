/*
 * Holds every text recognized in one image, in response order.
 */
package ir.brareren.ai.textrecognition.model

data class TextRecognitionResult(
    val recognitions: List<RecognizedText>
)
