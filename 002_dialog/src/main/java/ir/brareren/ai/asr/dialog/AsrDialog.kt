/*
 * Defines a speech-recognition dialog contract. Its Builder collects every option into one Bundle
 * under the companion's string keys, and build hands that Bundle to a new AsrDialogImpl as its
 * fragment arguments. Callbacks and click listeners extend Serializable so putSerializable can
 * store them, while the endpoint, service and token are stored as plain strings. setServiceParams
 * must be called before build, but the other setters are optional and may come in any order, with
 * a repeated call overwriting the earlier value under the same key.
 */
package ir.brareren.ai.asr.dialog

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentManager
import ir.brareren.ai.asr.model.ServiceParams
import java.io.Serializable

interface AsrDialog {
    /** Container for Keys */
    companion object {
        /**
         * Each key names one Bundle entry written by Builder, and the string itself becomes the
         * entry's name, so changing a value changes where the argument is stored.
         */
        const val KEY_SINGLE_SENTENCE = "KEY_SINGLE_SENTENCE"
        const val KEY_SPEECH_TIMEOUT = "KEY_SPEECH_TIMEOUT"
        const val KEY_ENDPOINT = "KEY_ENDPOINT"
        const val KEY_SERVICE = "KEY_SERVICE"
        const val KEY_TOKEN = "KEY_TOKEN"
        const val KEY_HEADER_LAYOUT = "KEY_HEADER_LAYOUT"
        const val KEY_FOOTER_LAYOUT = "KEY_FOOTER_LAYOUT"
        const val KEY_RESULT_CALLBACK = "KEY_RESULT_CALLBACK"
        const val KEY_HEADER_CLICK_LISTENER = "KEY_HEADER_CLICK_LISTENER"
        const val KEY_FOOTER_CLICK_LISTENER = "KEY_FOOTER_CLICK_LISTENER"

        @JvmStatic
        fun builder(): Builder = Builder()
    }

    /** Container for Dialog Builder */
    class Builder {

        /**
         * One Bundle is shared by all setters and assigned as-is to the dialog in build, so
         * calling build twice on one Builder gives both dialogs the same Bundle object.
         */
        private val bundle = Bundle()

        private var resultCallback: ResultCallback? = null

        @LayoutRes
        private var headerLayoutResId: Int? = null

        @LayoutRes
        private var footerLayoutResId: Int? = null

        /** Set [singleSentence]=true to finish and close the dialog as there is a `.` in the recognized text.
         *
         */
        fun setSingleSentence(singleSentence: Boolean): Builder = apply {
            bundle.putBoolean(KEY_SINGLE_SENTENCE, singleSentence)
        }

        /**
         * If you need to change the default timeout for the dialog. default is 5 seconds.
         */
        fun setSpeechTimeout(speechTimeout: Int): Builder = apply {
            bundle.putInt(KEY_SPEECH_TIMEOUT, speechTimeout)
        }


        /**
         * All three entries are written together, which is exactly what checkRequiredParams later
         * looks for.
         */
        fun setServiceParams(serviceParams: ServiceParams): Builder = apply {
            bundle.apply {
                putString(KEY_ENDPOINT, serviceParams.endPoint)
                putString(KEY_SERVICE, serviceParams.service)
                putString(KEY_TOKEN, serviceParams.token)
            }
        }

        /**
         * Setup a callback on dialog and handle states with `onSuccess` `onError` and `onCanceled`
         */
        fun setResultCallback(callback: ResultCallback): Builder = apply {
            bundle.putSerializable(KEY_RESULT_CALLBACK, callback)
        }

        fun setHeaderLayoutResId(@LayoutRes headerLayoutResId: Int): Builder = apply {
            bundle.putInt(KEY_HEADER_LAYOUT, headerLayoutResId)
        }

        fun setHeaderClickListener(headerClickListener: OnClickListener): Builder = apply {
            bundle.putSerializable(KEY_HEADER_CLICK_LISTENER, headerClickListener)
        }

        fun setFooterLayoutResId(@LayoutRes footerLayoutResId: Int): Builder = apply {
            bundle.putInt(KEY_FOOTER_LAYOUT, footerLayoutResId)
        }

        fun setFooterClickListener(footerClickListener: OnClickListener): Builder = apply {
            bundle.putSerializable(KEY_FOOTER_CLICK_LISTENER, footerClickListener)
        }

        fun build(): AsrDialog {
            val dialog = AsrDialogImpl()

            // Runs before the arguments are attached. For example, a Builder given only
            // setSpeechTimeout(3000) has no KEY_ENDPOINT, so build throws and returns no dialog.
            if (checkRequiredParams.not())
                throw Exception("Calling `setServiceParams` on the builder is obligatory!")

            dialog.arguments = bundle
            return dialog
        }

        /**
         * Recomputed on every read. It is true only when all three service keys are present,
         * whatever their values are.
         */
        private val checkRequiredParams: Boolean
            get() = bundle.containsKey(KEY_ENDPOINT) && bundle.containsKey(KEY_SERVICE) && bundle.containsKey(
                KEY_TOKEN
            )
    }

    /** Dialog Result Callbacks */
    interface ResultCallback : Serializable {
        fun onSuccess(text: String)

        fun onError(cause: Throwable)

        fun onCanceled()
    }

    /**
     * As a fun interface it accepts a Kotlin lambda, and because it is Serializable,
     * setHeaderClickListener and setFooterClickListener can store it in the Bundle.
     */
    fun interface OnClickListener : Serializable {
        fun onClick(view: View)
    }

    fun show(manager: FragmentManager, tag: String?)
}
