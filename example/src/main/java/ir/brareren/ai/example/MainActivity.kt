/*
 * Builds its layout in code and sends each button press to one service call, whose outcome ends up
 * as text in the output view. Speech goes through AsrDialog, shown as a fragment, which reports
 * back through callbacks. Image reading calls recognize on a plain worker thread and posts the
 * text back to the UI thread. The views are public lateinit fields, so a test can press the
 * buttons and read the output once onCreate has run.
 */
package ir.brareren.ai.example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ir.brareren.ai.asr.dialog.AsrDialog
import ir.brareren.ai.asr.model.ServiceParams
import ir.brareren.ai.textrecognition.core.factory.TextRecognizerFactory
import java.io.File
import kotlin.concurrent.thread

/**
 * The least an app does with the SDK: one button opens the speech dialog, the other reads the text of an
 * image. The service's endpoint, service name and token and the image's path come in the intent.
 */
class MainActivity : AppCompatActivity() {
    lateinit var speakButton: Button
    lateinit var readButton: Button
    lateinit var output: TextView

    /**
     * Each access reads the intent again, and a missing extra becomes an empty string rather than
     * null.
     */
    private val endPoint get() = intent.getStringExtra(EXTRA_END_POINT).orEmpty()
    private val service get() = intent.getStringExtra(EXTRA_SERVICE).orEmpty()
    private val token get() = intent.getStringExtra(EXTRA_TOKEN).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speakButton = Button(this).apply { text = "Speak"; setOnClickListener { speak() } }
        readButton = Button(this).apply { text = "Read the image"; setOnClickListener { read() } }
        output = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(speakButton)
            addView(readButton)
            addView(output)
        })
    }

    private fun speak() {
        AsrDialog.builder()
            .setServiceParams(ServiceParams(token, endPoint, service))
            .setResultCallback(object : AsrDialog.ResultCallback {
                override fun onSuccess(text: String) { output.text = "Heard: $text" }
                override fun onError(cause: Throwable) { output.text = "Speech failed: $cause" }
                // Cancelling leaves the output unchanged, so it keeps whatever text it showed
                // last.
                override fun onCanceled() {}
            })
            .build()
            .show(supportFragmentManager, "asr")
    }

    private fun read() {
        val image = File(intent.getStringExtra(EXTRA_IMAGE).orEmpty())
        // recognize blocks and the file is read here too, so both run off the main thread; every
        // press builds a new recognizer.
        thread {
            // An empty or wrong image path fails in readBytes, and the catch turns that failure
            // into text instead of crashing the thread.
            val text = try {
                TextRecognizerFactory.provideFor(this, endPoint, service, token).recognize(image.readBytes())
                    .recognitions.joinToString("\n") { line ->
                        "Read: ${line.text} (confidence %.2f) box %s".format(
                            line.confidence, line.boundary.joinToString(" ") { "${it.x.toInt()},${it.y.toInt()}" })
                    }
            } catch (e: Exception) {
                "Reading failed: $e"
            }
            // Views may only be changed on the UI thread, so the text is posted there from the
            // worker thread.
            runOnUiThread { output.text = text }
        }
    }

    companion object {
        const val EXTRA_END_POINT = "endPoint"
        const val EXTRA_SERVICE = "service"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_IMAGE = "image"
    }
}
