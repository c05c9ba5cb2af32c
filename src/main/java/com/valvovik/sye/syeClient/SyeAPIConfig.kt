package com.valvovik.sye.syeClient

/**
 * Settings for SyeAPI.setup; none are read yet.
 */
class SyeAPIConfig
