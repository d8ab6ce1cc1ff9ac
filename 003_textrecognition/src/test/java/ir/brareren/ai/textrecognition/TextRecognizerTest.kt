/*
 * Checks the text recognizer against the server at Testing.endPoint through both its blocking and
 * its suspending calls, using two image files read once per test instance. Every recognized line
 * must match the expected text in order, have a confidence from 0.5 to 1, and carry a four-point
 * boundary.
 */
package ir.brareren.ai.textrecognition

import ir.brareren.ai.testing.Testing
import ir.brareren.ai.textrecognition.core.factory.TextRecognizerFactory
import ir.brareren.ai.textrecognition.model.TextRecognitionResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextRecognizerTest {
    private val recognizer = TextRecognizerFactory.provideFor(RuntimeEnvironment.getApplication(), Testing.endPoint, "ocr", "token")
    private val lines = Testing.file("lines.png").readBytes()
    private val other = Testing.file("other.png").readBytes()

    private fun assertLines(expected: List<String>, result: TextRecognitionResult) {
        assertEquals(expected, result.recognitions.map { it.text })
        result.recognitions.forEach { text ->
            assertTrue(text.confidence in 0.5f..1f)
            assertEquals(4, text.boundary.size)
            // Corner 2 must lie right of and below corner 0, with y growing downward, so an empty
            // or inverted box fails.
            assertTrue(text.boundary[2].x > text.boundary[0].x && text.boundary[2].y > text.boundary[0].y)
        }
    }

    @Test
    fun readsTheLinesOfOneImage() {
        val expected = listOf("Hello from the test", "Second line here")
        assertLines(expected, recognizer.recognize(lines))
        assertLines(expected, runBlocking { recognizer.recognizeSuspending(lines) })
    }

    @Test
    fun readsSeveralImagesInOrder() {
        // The images go in as other, then lines, so the result at each index must follow the input
        // order.
        val results = listOf(recognizer.recognize(listOf(other, lines)), runBlocking { recognizer.recognizeSuspending(listOf(other, lines)) })
        results.forEach {
            assertEquals(2, it.size)
            assertLines(listOf("Another image"), it[0])
            assertLines(listOf("Hello from the test", "Second line here"), it[1])
        }
    }
}
