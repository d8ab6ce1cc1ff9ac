package ir.brareren.ai.asr.dialog.exception

import android.content.Context
import ir.brareren.ai.asr.core.transcriber.exception.RecordingException
import ir.brareren.ai.asr.core.transcriber.exception.ServerTranscribeException
import ir.brareren.ai.asr.core.transcriber.exception.ServerUnreachableException
import ir.brareren.ai.asr.dialog.R

/**
 * A message for the user that tells what went wrong.
 */
internal fun Throwable.toHumanReadable(context: Context): String = context.getString(
    when (this) {
        is ServerUnreachableException -> R.string.error_server_unreachable
        is ServerTranscribeException -> R.string.error_server_transcribe
        is RecordingException -> R.string.error_recording
        else -> R.string.error_general
    }
)
