package ir.brareren.ai.asr.core.transcriber.exception

/**
 * The server took the stream but failed to transcribe it.
 */
class ServerTranscribeException(cause: Throwable?) : Exception(cause)
