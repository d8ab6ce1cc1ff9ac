package ir.brareren.ai.asr.model.temporal

/**
 * The parts joined by separator, spanning from the first part's start to the last part's end. No parts
 * give empty text at time zero.
 */
class TemporalStringGroup(
    parts: List<TemporalString>?,
    separator: String,
) : TemporalString() {
    override val text: String = parts.orEmpty().joinToString(separator)
    override val startTime: Long = parts?.firstOrNull()?.startTime ?: 0L
    override val endTime: Long = parts?.lastOrNull()?.endTime ?: 0L
}
