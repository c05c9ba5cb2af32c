package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier

/**
 * Receives the ids of the keys the stream needs; answer with ISyePlayer.addDecryptionKeys.
 */
interface IDRMKeysListener {
    fun onRequestDecryptionKeys(keyIds: List<SyeDRMKeyIdentifier>)
}
