/*
 * Adds verbose, overrideUrl and enabled to SyePlayerConfig, defaulting to false, null and true.
 */
package com.valvovik.sye.syeClient.internal

import com.valvovik.sye.syeClient.SyePlayerConfig

internal class SyePlayerConfigOptions : SyePlayerConfig() {
    var verbose: Boolean = false
    var overrideUrl: String? = null
    var enabled: Boolean = true
}
