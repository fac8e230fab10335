// Stand-in for the host program's connection states.
package com.jetbrains.rd.platform.codeWithMe.connection.state

import com.jetbrains.rd.platform.codeWithMe.model.ConnectionRejectReason

open class ConnectionState

class ConnectionExitState(private val exitCode: Int, private val message: String?) : ConnectionState() {
    fun exitCode(): Int = exitCode
    fun message(): String? = message
}

class ConnectionRejectedState(private val reason: ConnectionRejectReason) : ConnectionState() {
    fun reason(): ConnectionRejectReason = reason
}
