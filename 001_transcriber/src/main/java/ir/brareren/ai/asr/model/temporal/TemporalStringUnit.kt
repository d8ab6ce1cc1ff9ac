package ir.brareren.ai.asr.model.temporal

/**
 * One piece of text, such as a word, with its own time span.
 */
class TemporalStringUnit(
    override val text: String,
    override val startTime: Long,
    override val endTime: Long,
) : TemporalString()
