// Stand-in for the host program's base of connection state handlers.
package com.jetbrains.thinclient.connection.handler

import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionState
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

abstract class ConnectionStateHandler(private val scope: CoroutineScope) {
    abstract val clientIdText: String

    abstract suspend fun handleState(state: ConnectionState)

    abstract suspend fun handleExit(exitCode: Int, message: String?)

    suspend fun applyState(state: ConnectionState) = handleState(state)

    fun toConnectionCode(exitCode: Int): ConnectionCode = ConnectionCode.entries[exitCode]

    // Ends the guest's session
    fun terminateSession(exitCode: Int) {
        println("Session terminated with exit code $exitCode")
        scope.cancel()
    }
}
