/*
 * Converts a recognition response into plain model objects. There is one result per image
 * response, in the same order. Each result holds one recognized text per boundary polygon, and the
 * polygon's points become PointF values.
 */
package ir.brareren.ai.textrecognition.model

import android.graphics.PointF
import ir.brareren.ai.textrecognition.BoundaryPolygonWithText
import ir.brareren.ai.textrecognition.ImageResponse
import ir.brareren.ai.textrecognition.RecognizeResponse

internal fun RecognizeResponse.toTextRecognitionResult(): List<TextRecognitionResult> {
    return imageResponsesList.map { imageResponse -> imageResponse.toTextRecognitionResult() }
}

private fun ImageResponse.toTextRecognitionResult(): TextRecognitionResult {
    return TextRecognitionResult(
        recognitions = boundaryPolygonsWithTextList.map { boundary -> boundary.toRecognizedText() }
    )
}

private fun BoundaryPolygonWithText.toRecognizedText(): RecognizedText {
    return RecognizedText(
        text = text,
        confidence = confidence,
        boundary = boundaryPolygon.pointsList.map { point ->
            PointF(point.x, point.y)
        }
    )
}
