/*
 * Reads the selected audio language from the native player; the result may be null.
 */
package com.valvovik.sye.syeClient

class GetAudioLanguageTask(private val syePlayer: SyePlayerImpl, s: String) : ValueTask<String?>(s) {
    override fun execute(): String? {
        return syePlayer.nativeSyePlayer!!.let {
            it.getSelectedAudioLanguage(it.nativeRef)
        }
    }
}
