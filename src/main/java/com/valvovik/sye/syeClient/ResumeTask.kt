/*
 * Resumes native playback, throwing if the native player was already cleared.
 */
package com.valvovik.sye.syeClient

class ResumeTask(private val syePlayer: SyePlayerImpl, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.playResume(it.nativeRef)
        }
    }
}
