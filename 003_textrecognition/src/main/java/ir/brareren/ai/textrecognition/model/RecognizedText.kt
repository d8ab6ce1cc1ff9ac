/*
 * Holds one recognized text with its confidence and the points of its outline polygon.
 */
package ir.brareren.ai.textrecognition.model

import android.graphics.PointF

data class RecognizedText(
    val text: String,
    val confidence: Float,
    val boundary: List<PointF>
)
