package ir.brareren.ai.asr.core.transcriber.utils

import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.timerTask

/**
 * Runs a block once when timeout milliseconds pass without a refresh.
 */
internal class TimerWatchDog(private val timeout: Long) {
    private var task: TimerTask? = null

    /**
     * (Re)starts the countdown; block replaces the one given before.
     */
    @Synchronized
    fun refresh(block: () -> Unit) {
        task?.cancel()
        task = timerTask { block() }.also { timer.schedule(it, timeout) }
    }

    @Synchronized
    fun cancel() {
        task?.cancel()
        task = null
    }

    companion object {
        private val timer = Timer("TimerWatchDog", true)
    }
}
