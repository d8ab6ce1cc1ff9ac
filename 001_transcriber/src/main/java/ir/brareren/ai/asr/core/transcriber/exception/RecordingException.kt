package ir.brareren.ai.asr.core.transcriber.exception

/**
 * The microphone would not start or read.
 */
class RecordingException(cause: Throwable) : Exception(cause)
