/*
 * Runs one recording session at a time. start builds a fresh TranscriberImpl, opens the microphone
 * and starts a thread. That thread's loop offers each buffer it reads to the transcriber and
 * reports the buffer's peak amplitude and the time recorded so far. The loop ends when the
 * recording flag is cleared or the transcriber field no longer holds its session's transcriber.
 * stop and cancel clear the flag and then end the transcriber's input, holding the transcriber's
 * lock so no offer overlaps. Each transcriber state is mapped onto a VoiceTranscriberState and
 * passed to the state callback.
 */
package ir.brareren.ai.asr

import android.Manifest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.annotation.RequiresPermission
import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.core.transcriber.core.TranscriberImpl
import ir.brareren.ai.asr.core.transcriber.core.channel.GrpcFactoryImpl
import ir.brareren.ai.asr.core.transcriber.exception.RecordingException
import ir.brareren.ai.asr.core.transcriber.model.TranscriberState
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState
import ir.brareren.ai.asr.model.temporal.TemporalString
import ir.brareren.ai.asr.model.temporal.TemporalStringUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max

/**
 * Reads the microphone (16 kHz mono PCM 16) on its own thread and feeds each buffer to a
 * TranscriberImpl. Writes to the stream are serialised on the transcriber.
 */
internal class VoiceTranscriberImpl(private val configurations: TranscriberConfigurations) : VoiceTranscriber {
    private var stateCallback: AsrStateCallback<VoiceTranscriberState>? = null
    private var recordingStateCallback: AsrStateCallback<VoiceTranscriberRecordingProgressState>? = null
    /**
     * The recording thread reads this on every pass, while start and release replace it on the
     * caller's thread; volatile makes the replacement visible to the loop.
     */
    @Volatile
    private var transcriber: TranscriberImpl? = null
    /**
     * stop, cancel and a failed read all clear this with compareAndSet, so only the first of them
     * reports a Record state; release clears it without reporting.
     */
    private val recording = AtomicBoolean(false)

    override val isRecording: Boolean get() = recording.get()

    /**
     * Before any start and after release, this is an empty unit spanning zero to zero.
     */
    override val currentTranscribedText: TemporalString
        get() = transcriber?.transcribedText ?: TemporalStringUnit("", 0L, 0L)

    override fun setStateCallback(callback: AsrStateCallback<VoiceTranscriberState>?) {
        stateCallback = callback
    }

    override fun setRecordingStateCallback(callback: AsrStateCallback<VoiceTranscriberRecordingProgressState>?) {
        recordingStateCallback = callback
    }

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    override fun start() {
        // A second start while recording does nothing; otherwise the previous session's
        // transcriber is released before the new one replaces it.
        if (isRecording) return
        transcriber?.release()
        val transcriber = TranscriberImpl(GrpcFactoryImpl(configurations), configurations)
        // The callback captures the local transcriber, so Completed maps to this session's text
        // even after a later start has replaced the field.
        transcriber.callback = { notify(it.toVoiceTranscriberState(transcriber)) }
        this.transcriber = transcriber

        // BUFFER_SIZE is 3200 bytes (1600 samples × 2 bytes); the platform minimum is used instead
        // if it is larger.
        val bufferSize = max(BUFFER_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING))
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        try {
            recorder.startRecording()
            // If the recorder is not in the recording state afterwards, check throws, and the
            // failure is handled like an exception from startRecording.
            check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "The recorder did not start." }
        } catch (e: Exception) {
            recorder.release()
            notify(VoiceTranscriberState.RecordError(RecordingException(e)))
            return
        }
        // The flag is set only once the recorder runs, so a failed start leaves isRecording false.
        recording.set(true)
        thread(name = "VoiceTranscriber") { record(recorder, transcriber) }
    }

    private fun record(recorder: AudioRecord, transcriber: TranscriberImpl) {
        val buffer = ByteArray(BUFFER_SIZE)
        var samples = 0L
        try {
            // A new session replaces the transcriber, which ends this loop even if it records again.
            while (isRecording && this.transcriber === transcriber) {
                val read = recorder.read(buffer, 0, buffer.size)
                // A negative count is an AudioRecord error code; throwing ends the loop through
                // the catch below.
                if (read < 0) throw IllegalStateException("The recorder failed to read: $read")
                // The flag is checked again under the lock, so no audio is offered after stop or
                // cancel has ended the input under that same lock. copyOf(read) passes only the
                // bytes read, in a new array, because the buffer is reused.
                synchronized(transcriber) { if (isRecording) transcriber.offer(buffer.copyOf(read)) }
                // Peak of the absolute sample values in this buffer: the lowest sample, bytes 0x00
                // then 0x80, gives 32768, which is MAX_AMPLITUDE.
                var peak = 0
                for (i in 0 until read / 2) {
                    // Little-endian signed 16-bit samples
                    peak = max(peak, abs((buffer[2 * i].toInt() and 0xFF) or (buffer[2 * i + 1].toInt() shl 8)))
                }
                // samples counts the whole session, so the duration is samples × 1000 / 16000 ms;
                // ten full buffers of 1600 samples give 1000 ms.
                samples += read / 2
                recordingStateCallback?.onStateChanged(
                    VoiceTranscriberRecordingProgressState(peak, MAX_AMPLITUDE, samples * 1000 / SAMPLE_RATE)
                )
            }
        } catch (e: Exception) {
            // A failure after stop or cancel has already cleared the flag is not reported, because
            // compareAndSet finds the flag false.
            if (recording.compareAndSet(true, false)) notify(VoiceTranscriberState.RecordError(RecordingException(e)))
        } finally {
            // However the loop ends, the recorder is stopped and released here, on the recording
            // thread.
            recorder.stop()
            recorder.release()
        }
    }

    override fun stop() {
        // Passing false lets the session complete on its own once the server stays silent for the
        // completion timeout.
        if (recording.compareAndSet(true, false)) notify(VoiceTranscriberState.RecordFinished)
        transcriber?.let { synchronized(it) { it.offeringFinished(false) } }
    }

    override fun cancel() {
        if (recording.compareAndSet(true, false)) notify(VoiceTranscriberState.RecordCancelled)
        transcriber?.let { synchronized(it) { it.offeringCancelled() } }
    }

    override fun release() {
        // Both clearing the flag and nulling the field end the recording loop, which then releases
        // the recorder; no state is reported.
        recording.set(false)
        transcriber?.release()
        transcriber = null
    }

    private fun notify(state: VoiceTranscriberState) {
        stateCallback?.onStateChanged(state)
    }

    /**
     * Completed carries no text, so the finished state takes the whole text from that session's
     * transcriber.
     */
    private fun TranscriberState.toVoiceTranscriberState(transcriber: TranscriberImpl) = when (this) {
        TranscriberState.Free -> VoiceTranscriberState.Free
        TranscriberState.Loading -> VoiceTranscriberState.Loading
        is TranscriberState.TextReceived -> VoiceTranscriberState.TextReceived(text)
        is TranscriberState.Completed -> VoiceTranscriberState.TranscribeFinished(transcriber.transcribedText)
        is TranscriberState.Error -> VoiceTranscriberState.TranscribeError(e)
        TranscriberState.Cancelled -> VoiceTranscriberState.TranscribeCanceled
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val MAX_AMPLITUDE = 32768

        /** 100 ms of audio */
        private const val BUFFER_SIZE = SAMPLE_RATE / 10 * 2
    }
}
