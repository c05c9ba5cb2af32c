/*
 * Empty class with an empty companion object, a target for companion extensions.
 */
package com.valvovik.sye.syeClient.util

class Defaults {
    companion object
}
