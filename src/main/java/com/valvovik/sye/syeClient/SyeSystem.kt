package com.valvovik.sye.syeClient

/**
 * The frontends of one Sye system.
 */
class SyeSystem(vararg syeFrontends: SyeFrontend) {
    val syeFrontends: Array<out SyeFrontend> = syeFrontends
}
