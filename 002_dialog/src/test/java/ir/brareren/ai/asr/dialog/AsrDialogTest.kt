/*
 * Shows AsrDialog in a Robolectric host activity, with the recorded file fed as microphone input
 * and the microphone permission granted. It waits on the main looper for the UI to react. The
 * cases cover the single-sentence default, which dismisses with the first sentence, and several
 * sentences ended by the finish button. Also covered are a custom header and footer with click
 * listeners, the no-speech timeout, and the failures: missing params, an unreachable server and a
 * denied permission. Result collects success and cancel events in order and keeps the last error.
 */
package ir.brareren.ai.asr.dialog

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ir.brareren.ai.asr.core.transcriber.exception.ServerUnreachableException
import ir.brareren.ai.asr.dialog.base.BaseDialogFragment
import ir.brareren.ai.asr.dialog.component.AudioVisualizerView
import ir.brareren.ai.asr.model.ServiceParams
import ir.brareren.ai.testing.Testing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AsrDialogTest {
    class Result : AsrDialog.ResultCallback {
        val events = CopyOnWriteArrayList<String>()
        var error: Throwable? = null

        override fun onSuccess(text: String) { events += "success:$text" }
        override fun onError(cause: Throwable) { error = cause }
        override fun onCanceled() { events += "canceled" }
    }

    private val application = RuntimeEnvironment.getApplication()
    private val result = Result()
    private lateinit var activity: HostActivity

    @Before
    fun setUp() {
        // The flag is static, so it is reset before each test to keep state from an earlier test
        // out.
        BaseDialogFragment.isShowing = false
        Testing.feedMicrophone(Testing.file("two-sentences.wav"))
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    private fun builder(endPoint: String = Testing.endPoint) =
        AsrDialog.builder().setServiceParams(ServiceParams("token", endPoint, "asr")).setResultCallback(result)

    private fun show(builder: AsrDialog.Builder): DialogFragment {
        val dialog = builder.build()
        dialog.show(activity.supportFragmentManager, "asr")
        // The fragment's dialog exists only after the show transaction has run on the main looper,
        // so the test waits for it.
        Testing.awaitMain { (dialog as DialogFragment).dialog != null }
        return dialog as DialogFragment
    }

    /**
     * Views are looked up in the dialog's window, and !! fails the test at once if the id is
     * absent.
     */
    private fun <T : View> DialogFragment.view(id: Int): T = requireDialog().findViewById<T>(id)!!

    @Test
    fun returnsTheFirstSentenceWithoutItsPeriod() {
        val dialog = show(builder())
        val resultView = dialog.view<TextView>(R.id.resultTextView)
        val visualizer = dialog.view<AudioVisualizerView>(R.id.audioVisualizerView)
        // In single-sentence mode the finish button is hidden, and success must arrive without it.
        assertEquals(View.GONE, dialog.view<View>(R.id.finishButton).visibility)
        // A positive amplitude shows that microphone levels reach the visualizer before the dialog
        // dismisses itself.
        Testing.awaitMain { visualizer.visualizerAmp > 0 }
        Testing.awaitMain { !dialog.isAdded }
        val text = resultView.text.toString()
        // The returned text is the first sentence with its closing period removed.
        assertTrue(text.isNotBlank() && !text.contains("."))
        assertEquals(listOf("success:$text"), result.events)
    }

    @Test
    fun severalSentencesUntilFinish() {
        val dialog = show(builder().setSingleSentence(false))
        val resultView = dialog.view<TextView>(R.id.resultTextView)
        val finish = dialog.view<View>(R.id.finishButton)
        assertEquals(View.VISIBLE, finish.visibility)
        // Waits for two periods, that is, two closed sentences, before pressing finish.
        Testing.awaitMain { resultView.text.count { it == '.' } == 2 }
        finish.performClick()
        // The button's progress bar shows while the rest of the text is awaited.
        assertEquals(View.VISIBLE, dialog.view<View>(R.id.finishButtonProgressBar).visibility)
        Testing.awaitMain { !dialog.isAdded }
        assertEquals(listOf("success:${resultView.text}"), result.events)
    }

    @Test
    fun headerFooterAndSpeechTimeout() {
        // No file is fed to the microphone here, so the dialog must report that no speech was
        // found.
        Testing.feedMicrophone(null)
        val clicks = CopyOnWriteArrayList<String>()
        val dialog = show(
            builder().setSpeechTimeout(1000)
                .setHeaderLayoutResId(android.R.layout.simple_list_item_1).setHeaderClickListener { clicks += "header" }
                .setFooterLayoutResId(android.R.layout.simple_list_item_2).setFooterClickListener { clicks += "footer" }
        )
        val started = System.currentTimeMillis()
        val header = dialog.view<FrameLayout>(R.id.header_frame)
        val footer = dialog.view<FrameLayout>(R.id.footer_frame)
        // Each frame holds the single inflated root of its layout.
        assertEquals(listOf(1, 1), listOf(header.childCount, footer.childCount))
        header.performClick()
        footer.performClick()
        assertEquals(listOf("header", "footer"), clicks)

        val resultView = dialog.view<TextView>(R.id.resultTextView)
        Testing.awaitMain { resultView.text.toString() == application.getString(R.string.error_no_speech_found) }
        // The custom 1000 ms timeout must fire before the default timeout would have elapsed.
        assertTrue(System.currentTimeMillis() - started < AsrDialogViewModel.DEFAULT_SPEECH_TIMEOUT)
        // After the no-speech message, the result view is activated and the fab is clickable, the
        // same as after a failure.
        assertTrue(resultView.isActivated && dialog.view<View>(R.id.fab).isClickable)
    }

    @Test
    fun failures() {
        // build without service params must throw.
        assertThrows(Exception::class.java) { AsrDialog.builder().setResultCallback(result).build() }

        // A closed port: the message, onError and a fab to retry; then dismissing cancels.
        val unreachable = show(builder("localhost:1"))
        val resultView = unreachable.view<TextView>(R.id.resultTextView)
        Testing.awaitMain { result.error != null }
        Testing.awaitMain { resultView.text.toString() == application.getString(R.string.error_server_unreachable) }
        assertTrue(result.error is ServerUnreachableException)
        assertTrue(resultView.isActivated && unreachable.view<View>(R.id.fab).isClickable)
        // Dismissing after the error still reports canceled, and no success.
        unreachable.dismiss()
        Testing.awaitMain { !unreachable.isAdded }
        assertEquals(listOf("canceled"), result.events)

        // With the permission revoked, the dialog requests it; answering denied dismisses the
        // dialog with a toast.
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val denied = show(builder())
        val request = shadowOf(activity).lastRequestedPermission
        // Robolectric records the request, and the test answers it through the activity as the
        // system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Testing.awaitMain { !denied.isAdded }
        assertEquals(application.getString(R.string.required_permission_is_not_granted), ShadowToast.getTextOfLatestToast())
    }
}
