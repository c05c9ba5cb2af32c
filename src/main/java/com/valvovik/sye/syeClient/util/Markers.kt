/*
 * Empty class and companion object, usable as a receiver for companion extensions.
 */
package com.valvovik.sye.syeClient.util

class Markers {
    companion object
}
