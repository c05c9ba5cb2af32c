package com.valvovik.sye.syeClient.drm

/**
 * The id of a key that the stream needs.
 */
class SyeDRMKeyIdentifier(val keyId: String)
