/*
 * Declares read-only endpoint, token and service strings as one configuration contract.
 */
package ir.brareren.ai.textrecognition

interface TextRecognitionConfigurations {
    val endPoint: String
    val token: String
    val service: String
}
