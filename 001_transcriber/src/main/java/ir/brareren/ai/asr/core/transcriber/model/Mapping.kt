/*
 * Converts a streaming recognition response into a TemporalString whose word units carry start and
 * end times in milliseconds.
 */
package ir.brareren.ai.asr.core.transcriber.model

import ai.voice.asr.v1.SpeechOuterClass.Duration
import ai.voice.asr.v1.SpeechOuterClass.StreamingRecognizeResponse
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringGroup
import ir.brareren.ai.asr.model.temporal.TemporalStringUnit

val StreamingRecognizeResponse.temporalString: TemporalString
    get() {
        // Only the first result and its first alternative are read; any others are ignored.
        val group = resultsList.firstOrNull()?.let { result ->
            result.alternativesList.firstOrNull()?.let { alternative ->
                TemporalStringGroup(
                    alternative.wordsList?.map { word ->
                        TemporalStringUnit(
                            // Remove tag markup from the recognized word
                            word.word.replace("<.*?>".toRegex(), ""),
                            word.startTime?.let { milliseconds(it) } ?: 0L,
                            word.endTime?.let { milliseconds(it) } ?: 0L
                        )
                    }?.filter { it.isNotBlank() },
                    " ",
                )
            }
        }

        // With no result or no alternative, an empty unit at time zero is returned, so the getter
        // never returns null.
        return group ?: TemporalStringUnit("", 0L, 0L)
    }

private fun milliseconds(protoDuration: Duration): Long {
    // Integer division truncates the nanoseconds, so 2 seconds and 345,678,901 nanos gives 2345.
    return protoDuration.seconds * 1000 + protoDuration.nanos / 1000000
}
