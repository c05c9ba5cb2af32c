package com.valvovik.sye.syeClient.util

/**
 * For switching logging of packets/frames/events
 */
interface LogFlags {
    /**
     * Logging categories as bit flags; AllLog combines all of them.
     */
    enum class Category(private val value: Int) {
        Audio(1),
        Video(1 shl 1),
        Transport(1 shl 2),

        /**
         * Bits 1, 2 and 4 give AllLog the value 7, so it matches every category.
         */
        AllLog(
            Audio.value or
            Video.value or
            Transport.value
        );
    }
}
