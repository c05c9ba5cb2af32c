/*
 * Lets the native player query view resolutions, returned as a string.
 */
package com.valvovik.sye.syeClient.internal

interface IBazPlayerQueryWrapper {
    fun getViewResolutions(): String
}
