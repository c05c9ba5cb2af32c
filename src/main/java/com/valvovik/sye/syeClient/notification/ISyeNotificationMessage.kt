package com.valvovik.sye.syeClient.notification

/**
 * An in-stream message with its payload and presentation time on the sync clock.
 */
interface ISyeNotificationMessage {
    val messageId: Long
    val isSynchronized: Boolean
    val isSticky: Boolean
    val isCleared: Boolean
    val presentationTimeMicros: Long
    val data: ByteArray
}
