/*
 * Builds the voice engine in steps: builder(), then asVoiceTranscriber(), setServiceParams and
 * build, which copies the params into a TranscriberConfigurations that keeps its default separator
 * and timeout.
 */
package ir.brareren.ai.asr

import ir.brareren.ai.asr.config.TranscriberConfigurations
import ir.brareren.ai.asr.model.ServiceParams

/**
 * A speech engine. `AsrEngine.builder().asVoiceTranscriber().setServiceParams(params).build()` gives a
 * [VoiceTranscriber].
 */
interface AsrEngine {
    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    class Builder {
        fun asVoiceTranscriber(): VoiceTranscriberBuilder = VoiceTranscriberBuilder()
    }

    class VoiceTranscriberBuilder {
        private lateinit var serviceParams: ServiceParams

        fun setServiceParams(serviceParams: ServiceParams): VoiceTranscriberBuilder = apply {
            this.serviceParams = serviceParams
        }

        /**
         * Reading the lateinit serviceParams here throws if setServiceParams was never called.
         */
        fun build(): AsrEngine = VoiceTranscriberImpl(
            TranscriberConfigurations(serviceParams.endPoint, serviceParams.service, serviceParams.token)
        )
    }
}
