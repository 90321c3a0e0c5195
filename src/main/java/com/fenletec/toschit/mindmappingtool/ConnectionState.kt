/*
 * Three connection states: none, connected or cellular.
 */
package com.fenletec.toschit.mindmappingtool

enum class ConnectionState {
    NoConnection,

    Connected,

    Cellular
}
