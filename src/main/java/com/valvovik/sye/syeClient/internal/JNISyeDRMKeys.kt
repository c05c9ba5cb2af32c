/*
 * Splits DRM keys into parallel identifier and key arrays, where index i in each comes from
 * list[i]. NativeSyePlayer.addDecryptionKeys takes this form.
 */
package com.valvovik.sye.syeClient.internal

import com.valvovik.sye.syeClient.drm.SyeDRMKey

class JNISyeDRMKeys(list: List<SyeDRMKey>) {
    private val length: Int = list.size
    private val identifiers: Array<String?>
    private val keys: Array<String?>

    init {
        identifiers = arrayOfNulls(length)
        for (i in 0 until length) {
            identifiers[i] = list[i].keyId
        }

        keys = arrayOfNulls(length)
        for (i in 0 until length) {
            keys[i] = list[i].key
        }
    }
}
