package com.valvovik.sye.syeClient

/**
 * A diagnostics report from the player.
 */
class SyeDiagnosticData(val data: String)
