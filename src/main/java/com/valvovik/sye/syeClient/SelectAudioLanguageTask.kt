/*
 * Passes the language string unchanged to the native player to select the audio language when
 * executed.
 */
package com.valvovik.sye.syeClient

class SelectAudioLanguageTask(private val syePlayer: SyePlayerImpl,
                              private val language: String,
                              s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.selectAudioLanguage(it.nativeRef, language)
        }
    }
}
