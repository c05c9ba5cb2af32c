package com.valvovik.sye.syeClient

class IsDiagnosticReportingStartedTask(name: String?) : CallableTask<Boolean>(name) {

    /**
     * Asks the native player on each call; nothing is cached here.
     */
    override fun call(): Boolean { return player!!.run { isDiagnosticReportingStarted(nativeRef) } }


}
