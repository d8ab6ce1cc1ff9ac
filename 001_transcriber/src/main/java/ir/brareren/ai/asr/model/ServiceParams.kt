package ir.brareren.ai.asr.model

/**
 * Where the speech service is and who calls it: endPoint is host:port, service and token go with every
 * call.
 */
data class ServiceParams(
    val token: String,
    val endPoint: String,
    val service: String,
)
