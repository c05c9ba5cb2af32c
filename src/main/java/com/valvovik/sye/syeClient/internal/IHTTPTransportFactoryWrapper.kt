/*
 * Creates HTTP transports; NativeSyeAPI.initialize takes one such factory.
 */
package com.valvovik.sye.syeClient.internal

interface IHTTPTransportFactoryWrapper {
    fun createHttpTransport(): IHTTPTransportWrapper
}
