package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.internal.JNISyeDRMKeys

class AddDecryptionKeysTask(
    private val keys: List<DecryptionKey>,
    name: String
) : PlayerTask(name) {

    /**
     * Needs an attached player; the key list is wrapped for the native call.
     */
    override fun execute() { player!!.run { addDecryptionKeys(nativeRef, JNISyeDRMKeys(keys)) } }


}
