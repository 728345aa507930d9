/*
 * Holds OBD adapter connection settings and tells whether the chosen adapter has its address set.
 */
package com.seltanex.app.core

data class ObdConfig(
    val adapterType: AdapterType = AdapterType.BLUETOOTH,
    val btMac: String = "",
    val wifiHost: String = "192.168.0.10",
    val wifiPort: Int = 35_000,
    val protocol: String = "0"
) {
    /**
     * Only the selected type's field counts, so WIFI ignores btMac.
     */
    val isConfigured: Boolean
        get() = when (adapterType) {
            AdapterType.BLUETOOTH -> btMac.isNotBlank()
            AdapterType.WIFI -> wifiHost.isNotBlank()
        }
}
