package com.valvovik.sye.syeClient

import java.util.concurrent.Callable

/**
 * A player task whose caller waits for its value.
 */
abstract class ValueTask<V>(val name: String) : Callable<V> {

    abstract fun execute(): V

    /**
     * A torn-down player makes execute() throw on its nativeSyePlayer, which reaches
     * submitCallable wrapped in an ExecutionException and yields null.
     */
    override fun call(): V {
        return execute()
    }
}
