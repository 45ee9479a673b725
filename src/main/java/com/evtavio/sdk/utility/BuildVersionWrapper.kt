package com.evtavio.sdk.utility

/**
 * Stands for the running Android version; DeviceManager holds it without reading it.
 */
internal class BuildVersionWrapper()
