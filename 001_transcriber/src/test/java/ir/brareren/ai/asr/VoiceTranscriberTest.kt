/*
 * Runs a whole session against a recorded file fed as the microphone and a test server. It expects
 * Loading, then a TextReceived, and after stop any further texts up to TranscribeFinished. The
 * finished text must equal both the last text received and currentTranscribedText. It also checks
 * that progress durations never decrease and pass one second, and that amplitudes stay in range
 * with some sound heard.
 */
package ir.brareren.ai.asr

import ir.brareren.ai.asr.model.ServiceParams
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState
import ir.brareren.ai.testing.Testing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoiceTranscriberTest {

    @Test
    fun transcribesWhatTheMicrophoneHears() {
        Testing.feedMicrophone(Testing.file("two-sentences.wav"))
        val transcriber = AsrEngine.builder().asVoiceTranscriber()
            .setServiceParams(ServiceParams("token", Testing.endPoint, "asr"))
            .build() as VoiceTranscriber
        // States arrive on the engine's threads, so they are queued and taken with a 30-second
        // wait each.
        val states = LinkedBlockingQueue<VoiceTranscriberState>()
        val progress = CopyOnWriteArrayList<VoiceTranscriberRecordingProgressState>()
        transcriber.setStateCallback { states.add(it) }
        transcriber.setRecordingStateCallback { progress.add(it) }
        assertEquals("", transcriber.currentTranscribedText.toString())

        transcriber.start()
        assertTrue(transcriber.isRecording)
        assertTrue(next(states) is VoiceTranscriberState.Loading)
        val received = next(states) as VoiceTranscriberState.TextReceived
        // The first text already ends in a period, the mark of a closed sentence.
        assertTrue(received.text.toString().endsWith("."))
        transcriber.stop()
        assertFalse(transcriber.isRecording)
        var state = next(states)
        var heard = received.text.toString()
        // Texts may still arrive after stop; only the last one before TranscribeFinished must
        // match the finished text.
        while (state !is VoiceTranscriberState.TranscribeFinished) {
            if (state is VoiceTranscriberState.TextReceived) heard = state.text.toString()
            state = next(states)
        }
        assertTrue(heard.isNotBlank())
        assertEquals(heard, state.text.toString())
        assertEquals(heard, transcriber.currentTranscribedText.toString())

        val durations = progress.map { it.currentDuration }
        // Durations are cumulative, so the list must already be in ascending order.
        assertEquals(durations.sorted(), durations)
        assertTrue(durations.last() > 1000)
        assertTrue(progress.all { it.amplitude in 0..it.maxAmplitude } && progress.any { it.amplitude > 0 })
        transcriber.release()
    }

    private fun next(states: LinkedBlockingQueue<VoiceTranscriberState>) =
        checkNotNull(states.poll(30, TimeUnit.SECONDS)) { "No state came" }
}
