/*
 * Keeps the config given at construction and declares no other members.
 */
package com.valvovik.sye.syeClient.internal

class NativeAdaptor(private val nativeAdaptorConfig: NativePlayerConfig)
