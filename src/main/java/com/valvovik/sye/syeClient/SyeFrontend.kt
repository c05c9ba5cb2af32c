package com.valvovik.sye.syeClient

/**
 * A frontend's base URL and the credentials JSON it is called with.
 */
class SyeFrontend(val baseUrl: String, val credentials: String)
