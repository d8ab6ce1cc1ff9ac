package ir.brareren.ai.asr.config

/**
 * Connection and transcription settings of one transcriber. completionTimeout is in milliseconds.
 */
internal data class TranscriberConfigurations(
    val endPoint: String,
    val service: String,
    val token: String,
    val textSeparator: String = " ",
    val completionTimeout: Long = 5000,
)
