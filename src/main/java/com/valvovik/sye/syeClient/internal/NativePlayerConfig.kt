/*
 * Holds a native player config reference as a raw Long handle, unread here.
 */
package com.valvovik.sye.syeClient.internal

class NativePlayerConfig(@Suppress("unused") private val nativePlayerConfigRef: Long)
