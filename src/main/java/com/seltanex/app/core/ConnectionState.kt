/*
 * Models the connection lifecycle as a closed set, so when-checks can be exhaustive; only
 * Connected and Failed carry details.
 */
package com.seltanex.app.core

sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data class Connected(val adapter: String, val protocol: String) : ConnectionState()
    data class Failed(val message: String) : ConnectionState()
}
