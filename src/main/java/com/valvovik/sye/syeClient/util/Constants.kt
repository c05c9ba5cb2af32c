/*
 * Empty class and companion object; companion extensions can attach members here.
 */
package com.valvovik.sye.syeClient.util

class Constants {
    companion object
}
