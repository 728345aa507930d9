/*
 * Names the two adapter transports the app distinguishes: Bluetooth and Wi-Fi.
 */
package com.seltanex.app.core

enum class AdapterType { BLUETOOTH, WIFI }
