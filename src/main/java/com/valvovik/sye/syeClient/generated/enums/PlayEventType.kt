/*
 * Lists play event kinds, each carrying a public integer code.
 */
package com.valvovik.sye.syeClient.generated.enums

enum class PlayEventType(val value: Int) {
    NewPlay(0),
    TrackChange(1);

    companion object
}
