package ir.brareren.ai.example

import android.Manifest
import android.content.Intent
import ir.brareren.ai.testing.Testing
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Plays Android for the example, and nothing more: the microphone plays -Dexample.audio, RECORD_AUDIO is
 * granted, MainActivity starts against the stand-in with -Dexample.image, both buttons are pressed and
 * what the activity shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        val root = File(System.getProperty("example.root", "."))
        Testing.feedMicrophone(root.resolve(System.getProperty("example.audio")))
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val intent = Intent(application, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_END_POINT, Testing.endPoint)
            .putExtra(MainActivity.EXTRA_SERVICE, "example")
            .putExtra(MainActivity.EXTRA_TOKEN, "example-token")
            .putExtra(MainActivity.EXTRA_IMAGE, root.resolve(System.getProperty("example.image")).path)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        for (button in listOf(activity.speakButton, activity.readButton)) {
            activity.output.text = ""
            button.performClick()
            Testing.awaitMain(120_000) { activity.output.text.isNotEmpty() }
            println(activity.output.text)
        }
    }
}
