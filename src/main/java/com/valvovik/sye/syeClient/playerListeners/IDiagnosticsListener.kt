package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.SyeDiagnosticData

/**
 * Receives diagnostics reports while diagnostic reporting is started.
 */
interface IDiagnosticsListener {
    fun onDiagnosticsData(data: SyeDiagnosticData)
}
