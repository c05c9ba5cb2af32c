package com.valvovik.sye.syeClient.drm

/**
 * A decryption key and the id of the key it answers.
 */
class SyeDRMKey(val keyId: String, val key: String)
