/*
 * Exposes a MessageEvent as ISyeNotificationMessage by reading each of its fields once, at
 * construction, into read-only properties.
 */
package com.valvovik.sye.syeClient.notification

import com.valvovik.sye.syeClient.generated.MessageEvent

class SyeNotificationMessage(notificationMessage: MessageEvent) : ISyeNotificationMessage {
    override val messageId = notificationMessage.messageId
    override val isSynchronized = notificationMessage.isSynchronized
    override val isSticky = notificationMessage.isSticky
    override val isCleared = notificationMessage.isCleared
    /**
     * presentationTimeMicros is filled from the event's localTimeMicros field.
     */
    override val presentationTimeMicros = notificationMessage.localTimeMicros
    override val data = notificationMessage.data

    companion object
}
