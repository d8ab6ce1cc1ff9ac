package ir.brareren.ai.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

/** Test helpers shared by the tests and the example's launcher; feedMicrophone is the microphone's stand-in. */
object Testing {
    /** The stand-in server, as the build started it. */
    val endPoint: String = System.getProperty("stub.endpoint", "localhost:50443")

    fun file(name: String) = File(System.getProperty("testing.dir", "../testing"), name)

    /**
     * Plays a 16 kHz mono 16-bit WAV into Robolectric's microphone at real-time pace, then silence, as a
     * microphone would.
     */
    fun feedMicrophone(wav: File?) {
        val bytes = wav?.readBytes() ?: ByteArray(0)
        val data = (0 until bytes.size - 8).firstOrNull { String(bytes, it, 4, Charsets.US_ASCII) == "data" }
        val pcm = if (data == null) bytes else bytes.copyOfRange(data + 8, bytes.size)
        val source = object : ShadowAudioRecord.AudioRecordSource {
            private var served = 0L
            private var started = 0L

            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                if (started == 0L) started = System.nanoTime()
                // 32 bytes a millisecond
                val due = started + served * 1_000_000 / 32
                Thread.sleep(maxOf(0L, (due - System.nanoTime()) / 1_000_000))
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = pcm.getOrElse((served + i).toInt()) { 0 }
                served += sizeInBytes
                return sizeInBytes
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
    }

    /** Runs the main looper until condition holds, failing after the timeout. */
    fun awaitMain(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
