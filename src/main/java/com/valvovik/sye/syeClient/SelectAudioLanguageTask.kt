package com.valvovik.sye.syeClient

class SelectAudioLanguageTask(private val syePlayer: SyePlayerImpl,
                              private val language: String,
                              s: String) : VideoTask(s) {
    /**
     * language is forwarded without any check or normalisation.
     */
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            val nativeRef = it.nativeRef
            it.selectAudioLanguage(nativeRef, language)
        }
    }
}
