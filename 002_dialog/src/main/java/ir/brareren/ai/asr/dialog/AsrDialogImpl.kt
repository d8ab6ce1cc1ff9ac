/*
 * Runs a speech-to-text dialog that reads its token, endpoint, service, timeout, sentence mode,
 * optional header/footer layouts and callbacks from the fragment arguments. Initialization parses
 * the arguments, builds the view model and wires the buttons, then asks for the microphone
 * permission; recording starts only once it is granted. The view model pushes transcriber,
 * amplitude and timeout updates through LiveData, and the handlers turn them into view changes.
 * Results, errors and cancellation go to the caller through the serialized ResultCallback.
 */
package ir.brareren.ai.asr.dialog

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.text.method.ScrollingMovementMethod
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_ENDPOINT
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_FOOTER_CLICK_LISTENER
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_FOOTER_LAYOUT
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_HEADER_CLICK_LISTENER
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_HEADER_LAYOUT
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_RESULT_CALLBACK
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_SERVICE
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_SINGLE_SENTENCE
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_SPEECH_TIMEOUT
import ir.brareren.ai.asr.dialog.AsrDialog.Companion.KEY_TOKEN
import ir.brareren.ai.asr.dialog.base.BaseDialogFragment
import ir.brareren.ai.asr.dialog.databinding.DialogAsrBinding
import ir.brareren.ai.asr.dialog.exception.toHumanReadable
import ir.brareren.ai.asr.dialog.utils.gone
import ir.brareren.ai.asr.dialog.utils.invisible
import ir.brareren.ai.asr.dialog.utils.showToast
import ir.brareren.ai.asr.dialog.utils.visible
import ir.brareren.ai.asr.model.state.VoiceTranscriberRecordingProgressState
import ir.brareren.ai.asr.model.state.VoiceTranscriberState

/**
 * The ViewModelProvider keeps one AsrDialogViewModel per fragment, so the factory arguments only
 * matter the first time it is created.
 */
internal class AsrDialogImpl : BaseDialogFragment<DialogAsrBinding>(R.layout.dialog_asr), AsrDialog {

    private val resultCallback by lazy {
        arguments?.getSerializable(KEY_RESULT_CALLBACK) as? AsrDialog.ResultCallback
    }
    /**
     * Replaced in onInitViews by the argument value before the view model is first touched, since
     * the factory captures it.
     */
    private var speechTimeout: Int = AsrDialogViewModel.DEFAULT_SPEECH_TIMEOUT
    private val headerClickListener by lazy {
        arguments?.getSerializable(KEY_HEADER_CLICK_LISTENER) as? AsrDialog.OnClickListener
    }
    private val footerClickListener by lazy {
        arguments?.getSerializable(KEY_FOOTER_CLICK_LISTENER) as? AsrDialog.OnClickListener
    }

    // Created on first access; speechTimeout must already be read from the arguments by then
    private val viewModel by lazy {
        arguments?.let {
            val token = it.getString(KEY_TOKEN)!!
            val endpoint = it.getString(KEY_ENDPOINT)!!
            val service = it.getString(KEY_SERVICE)!!
            ViewModelProvider(
                this,
                AsrDialogViewModel.Factory(token, endpoint, service, speechTimeout)
            ).get(AsrDialogViewModel::class.java)
        } ?: throw IllegalStateException("Some arguments are missed!")
    }

    private val requestAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) start()
        else { showToast(R.string.required_permission_is_not_granted) ; dismiss() }
    }
    /**
     * Bundle.getInt returns 0 for a missing key, so takeIf maps "no layout supplied" to null and
     * inflation is skipped.
     */
    private val headerLayoutResId get() = arguments?.getInt(KEY_HEADER_LAYOUT)?.takeIf { it != 0 }
    private val footerLayoutResId get() = arguments?.getInt(KEY_FOOTER_LAYOUT)?.takeIf { it != 0 }

    override fun inflateBinding(view: View) = DialogAsrBinding.bind(view)
    /**
     * The order matters: the speech timeout is read first, because the sentence-mode block that
     * follows is the first access to viewModel.
     */
    override fun onInitViews(rootView: View) {
        arguments?.let {
            speechTimeout = it.getInt(KEY_SPEECH_TIMEOUT, AsrDialogViewModel.DEFAULT_SPEECH_TIMEOUT)
        }

        arguments?.let {
            // Single-sentence mode is the default; in that mode the finish button is hidden and
            // stopping is left to the transcriber.
            val isSingleSentence = it.getBoolean(KEY_SINGLE_SENTENCE, true)
            viewModel.isSingleSentence = isSingleSentence
            binding.finishButton.visibility = if (isSingleSentence) View.GONE else View.VISIBLE
        }

        headerLayoutResId?.let {
            layoutInflater.inflate(it, binding.headerFrame, true)
        }
        headerClickListener?.let { listener ->
            binding.headerFrame.setOnClickListener { listener.onClick(it) }
        }

        footerLayoutResId?.let {
            layoutInflater.inflate(it, binding.footerFrame, true)
        }
        footerClickListener?.let { listener ->
            binding.footerFrame.setOnClickListener { listener.onClick(it) }
        }

        // The same button toggles: it stops an active recording or starts a new one, which also
        // serves as a retry after errors.
        binding.fab.setOnClickListener {
            if (viewModel.isRecording) viewModel.stop()
            else start()
        }
        // The finish button is swapped for a spinner until TranscribeFinished arrives and
        // dismisses the dialog.
        binding.finishButton.setOnClickListener {
            viewModel.stop()
            binding.finishButtonProgressBar.visible()
            binding.finishButton.gone()
        }
        binding.resultTextView.movementMethod = ScrollingMovementMethod()

        initViewModel()
        // A denial shows a toast and dismisses, which reaches onDismiss and reports onCanceled.
        requestAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * onCanceled fires only when the view model has not succeeded and the host activity is not
     * being recreated for a configuration change, so a rotation does not count as a cancel.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!viewModel.isSucceed) {
            val activity = context as? Activity
            if (activity != null && activity.isChangingConfigurations.not()) {
                resultCallback?.onCanceled()
            }
        }
    }

    private fun initViewModel() {
        viewModel.asrState.observe(this) { handleAsrState(it) }
        viewModel.recordingState.observe(this) { handleRecordingState(it) }
        viewModel.timeoutState.observe(this) { handleTimeoutState() }

    }

    /**
     * Resets the result area and the activated flags that the error and timeout handlers set, then
     * shows the spinner before recording begins.
     */
    private fun start() {
        binding.resultTextView.isActivated = false
        binding.resultTextView.text = ""
        binding.resultTextView.invisible()
        binding.fab.isActivated = false
        // During a single-sentence recording the fab cannot be tapped, so the user cannot stop it
        // midway.
        binding.fab.isClickable = !viewModel.isSingleSentence
        binding.loading.visible()
        viewModel.start()
    }

    private fun handleAsrState(state: VoiceTranscriberState) {
        when (state) {
            is VoiceTranscriberState.TextReceived -> {
                // The spinner stays until non-blank text arrives, so empty partial results keep
                // the loading indicator on screen.
                if (state.text.toString().isNotBlank()) binding.loading.gone()
                binding.resultTextView.visible()
                binding.resultTextView.text = state.text.toString().let {
                    // Partial text is cut at the first period in single-sentence mode: "turn left.
                    // then" shows "turn left", while text without a period is kept whole.
                    if (viewModel.isSingleSentence) it.substringBefore(".") else it
                }
            }

            is VoiceTranscriberState.TranscribeFinished -> {
                binding.resultTextView.visible()
                val resultText = state.text.toString().let {
                    if (viewModel.isSingleSentence) it.substringBefore(".") else it
                }
                binding.resultTextView.text = resultText
                // The callback receives the same trimmed text that is displayed, and it is
                // delivered before dismissal.
                resultCallback?.onSuccess(resultText)
                dismiss()
            }

            is VoiceTranscriberState.TranscribeError -> {
                binding.loading.gone()
                // Errors flip the activated flags on and make the fab clickable again so another
                // attempt can be started.
                binding.fab.isActivated = true
                binding.fab.isClickable = true
                binding.resultTextView.isActivated = true
                binding.resultTextView.text = state.e.toHumanReadable(requireContext())
                binding.resultTextView.visible()
                resultCallback?.onError(state.e)
            }

            is VoiceTranscriberState.RecordError -> {
                binding.loading.gone()
                binding.fab.isActivated = true
                binding.fab.isClickable = true
                binding.resultTextView.isActivated = true
                binding.resultTextView.text = state.e.toHumanReadable(requireContext())
                binding.resultTextView.visible()
                resultCallback?.onError(state.e)
            }

            else -> Unit
        }
    }

    private fun handleRecordingState(state: VoiceTranscriberRecordingProgressState) {
        // Amplitude is normalized against the reported maximum, for example 500 / 1000 gives 0.5.
        // The float division yields NaN or Infinity when maxAmplitude is 0.
        binding.audioVisualizerView.visualizerAmp = state.amplitude.toFloat() / state.maxAmplitude
    }

    /**
     * A timeout is shown like an error but with a fixed message, and no callback is invoked.
     */
    private fun handleTimeoutState() {
        binding.loading.gone()
        binding.fab.isActivated = true
        binding.fab.isClickable = true
        binding.resultTextView.isActivated = true
        binding.resultTextView.text = getString(R.string.error_no_speech_found)
        binding.resultTextView.visible()
    }

}
