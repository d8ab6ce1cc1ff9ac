package ir.brareren.ai.asr

/**
 * Receives each state an engine goes through, on the engine's own threads.
 */
fun interface AsrStateCallback<T> {
    fun onStateChanged(state: T)
}
