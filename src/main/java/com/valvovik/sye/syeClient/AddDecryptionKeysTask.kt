/*
 * Task whose execute passes the given DRM keys, wrapped in JNISyeDRMKeys, to the native player's
 * addDecryptionKeys with its nativeRef.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.internal.JNISyeDRMKeys

class AddDecryptionKeysTask(
    private val syePlayer: SyePlayerImpl,
    private val keys: List<SyeDRMKey>,
    name: String
) : VideoTask(name) {

    override fun execute() { syePlayer.nativeSyePlayer!!.run { addDecryptionKeys(nativeRef, JNISyeDRMKeys(keys)) } }


}
