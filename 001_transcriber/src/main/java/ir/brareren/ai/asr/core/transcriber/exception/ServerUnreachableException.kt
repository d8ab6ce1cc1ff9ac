/*
 * Error reported when the transcription server cannot be reached.
 */
package ir.brareren.ai.asr.core.transcriber.exception

class ServerUnreachableException : Exception("The transcription server is unreachable.")
