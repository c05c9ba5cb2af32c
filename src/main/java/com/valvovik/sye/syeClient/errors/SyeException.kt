/*
 * Unchecked exception with an optional message, or none at all.
 */
package com.valvovik.sye.syeClient.errors

// Syestem exception.
class SyeException : RuntimeException {
    constructor(message: String?) : super(message)

    constructor() : super()
}
