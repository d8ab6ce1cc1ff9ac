/*
 * Wraps a VoiceTranscriber from AsrEngine inside a ViewModel and republishes the engine's
 * callbacks as LiveData for a dialog to observe. The engine is built during construction from the
 * constructor values. start attaches both callbacks and starts the engine, and onCleared cancels
 * it, detaches the callbacks and releases it. Because every update goes through postValue,
 * callbacks may come from any thread while observers still receive values on the main thread.
 * Recognition stops on its own in three cases: single-sentence text ending in a period, a
 * transcription error, or the speech timeout passing with nothing transcribed.
 */
package ir.brareren.ai.asr.dialog

import android.annotation.SuppressLint
import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ir.brareren.ai.asr.AsrEngine
import ir.brareren.ai.asr.AsrStateCallback
import ir.brareren.ai.asr.VoiceTranscriber
import ir.brareren.ai.asr.model.ServiceParams
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState

class AsrDialogViewModel(
    private val token: String,
    private val endPoint: String,
    private val service: String,
    private val timeout: Int,
) : ViewModel() {

    companion object {
        /**
         * This value is compared directly with currentDuration in recordingStateCallback.
         */
        const val DEFAULT_SPEECH_TIMEOUT = 5000
    }

    private var asrEngine: VoiceTranscriber? = null

    private val _asrStateMutable = MutableLiveData<VoiceTranscriberState>()
    val asrState: LiveData<VoiceTranscriberState> = _asrStateMutable

    private val _recordingStateMutable =
        MutableLiveData<VoiceTranscriberRecordingProgressState>()
    val recordingState: LiveData<VoiceTranscriberRecordingProgressState> = _recordingStateMutable

    private val _timeoutStateMutable = MutableLiveData<Unit>()
    val timeoutState: LiveData<Unit> = _timeoutStateMutable

    /**
     * Only this class can set it, and nothing here sets it back to false, so one instance reports
     * success at most once.
     */
    var isSucceed: Boolean = false
        private set

    /**
     * Defaults to true and is read on every TextReceived, so changing it mid-recording affects the
     * next text that arrives.
     */
    var isSingleSentence = true

    /**
     * Whether the voice transcriber is recording now.
     */
    val isRecording: Boolean
        get() = asrEngine?.isRecording == true

    private var speechTimeout: Int = DEFAULT_SPEECH_TIMEOUT

    /**
     * Kotlin initializes in declaration order, so this block runs before the two callback
     * properties below exist. initAsrEngine therefore must not reference them, and the callbacks
     * are attached in start instead.
     */
    init {
        initAsrEngine()
    }

    private val stateCallback = AsrStateCallback<VoiceTranscriberState> {

        // States needing no UI reaction are ignored. Only errors, received text and the finished
        // transcription are forwarded to observers.
        when (it) {
            is VoiceTranscriberState.Free,
            is VoiceTranscriberState.Loading,
            is VoiceTranscriberState.RecordCanceledByDurationLimit,
            is VoiceTranscriberState.RecordCancelled,
            is VoiceTranscriberState.RecordPaused,
            is VoiceTranscriberState.RecordFinished,
            is VoiceTranscriberState.TranscribePaused,
            is VoiceTranscriberState.TranscribeCanceled,
            -> {
                //do nothing
            }

            is VoiceTranscriberState.RecordError -> {
                _asrStateMutable.postValue(it)
                // The error is posted before the cancel, so observers still receive it.
                asrEngine?.cancel()
            }

            is VoiceTranscriberState.TextReceived -> {
                _asrStateMutable.postValue(it)

                val text = it.text.toString()
                // Example: with isSingleSentence true, "hello world." ends with a period and stop
                // is called, while "hello world" keeps recording. The period must be the final
                // character.
                if (isSingleSentence &&
                    text.endsWith(".")
                )
                    asrEngine?.stop()
            }

            is VoiceTranscriberState.TranscribeFinished -> {
                // Set only on TranscribeFinished, before the post, so the main thread sees it;
                // errors and cancellations leave it false.
                isSucceed = true
                _asrStateMutable.postValue(it)
            }

            is VoiceTranscriberState.TranscribeError -> {
                _asrStateMutable.postValue(it)
                asrEngine?.stop()
            }
        }
    }

    private val recordingStateCallback =
        AsrStateCallback<VoiceTranscriberRecordingProgressState> {
            _recordingStateMutable.postValue(it)

            // Cancel when nothing was transcribed within the speech timeout
            if (it.currentDuration > speechTimeout)
                if (asrEngine?.currentTranscribedText.toString().isBlank()) {
                    _timeoutStateMutable.postValue(Unit)
                    asrEngine?.cancel()
                }
        }

    /**
     * Any previous engine is released before a new one is built, so at most one engine is held.
     */
    private fun initAsrEngine() {
        speechTimeout = timeout
        asrEngine?.release()
        asrEngine = AsrEngine.builder()
            .asVoiceTranscriber()
            .setServiceParams(ServiceParams(token, endPoint, service))
            .build() as VoiceTranscriber
    }

    /**
     * The record-permission lint check is suppressed here, so the caller must already hold that
     * permission. Callbacks are reattached on every call.
     */
    @SuppressLint("MissingPermission")
    fun start() {
        asrEngine?.setStateCallback(stateCallback)
        asrEngine?.setRecordingStateCallback(recordingStateCallback)
        asrEngine?.start()
    }

    fun stop() {
        asrEngine?.stop()
    }

    /**
     * Public but restricted to tests, so tests can trigger cleanup directly.
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    public override fun onCleared() {
        // Cancels first, then detaches both callbacks so the engine keeps no reference to this
        // ViewModel, and releases the engine.
        asrEngine?.cancel()
        asrEngine?.setStateCallback(null)
        asrEngine?.setRecordingStateCallback(null)
        asrEngine?.release()

        super.onCleared()
    }

    /**
     * ViewModelProvider cannot supply the four constructor values, so this factory passes them
     * through. It ignores modelClass and always returns an AsrDialogViewModel with an unchecked
     * cast to T.
     */
    class Factory(
        private val token: String,
        private val endPoint: String,
        private val service: String,
        private val timeout: Int
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AsrDialogViewModel(token, endPoint, service, timeout) as T
        }
    }
}
