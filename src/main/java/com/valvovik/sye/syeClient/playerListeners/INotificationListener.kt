package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage

/**
 * Receives the stream's in-stream messages.
 */
interface INotificationListener {
    fun onNotificationMessage(message: ISyeNotificationMessage)
}
