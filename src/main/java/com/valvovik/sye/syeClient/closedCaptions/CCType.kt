/*
 * Maps closed-caption integer codes to enum constants: fromValue accepts only 0 and 1 and throws
 * IllegalArgumentException for any other code, and parseValue simply delegates to it.
 */
package com.valvovik.sye.syeClient.closedCaptions

// {@hide}
// Closed caption type.
enum class CCType(val value: Int) {

    // NTSC closed captions.
    NTSCC(0),

    // Digital Television Closed Captions.
    DTVCC(1);

    companion object {
        @JvmStatic
        fun parseValue(value: Int): CCType {
            return fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): CCType {
            return when (value) {
                0 -> NTSCC
                1 -> DTVCC
                else -> throw IllegalArgumentException("No CCType with value $value")
            }
        }
    }
}
