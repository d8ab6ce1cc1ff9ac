package ir.brareren.ai.asr.model.temporal

/**
 * Text with the time span it was spoken in, in milliseconds from the start of the audio.
 */
sealed class TemporalString : CharSequence {
    abstract val text: String
    abstract val startTime: Long
    abstract val endTime: Long

    override val length: Int get() = text.length

    override fun get(index: Int): Char = text[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = text.subSequence(startIndex, endIndex)

    /**
     * Appends to the text and keeps the time span.
     */
    operator fun plus(suffix: String): TemporalString = TemporalStringUnit(text + suffix, startTime, endTime)

    override fun toString(): String = text
}
