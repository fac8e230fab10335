// Stands in for the host program: hands the guest's connection handler the states named on the command line,
// e.g. GUEST_KICKED SHARING_FINISHED=Bye UserDeclined
package com.intellij.cwm.example

import com.intellij.cwm.frontend.guest.GuestConnectionHandler
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionExitState
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionRejectedState
import com.jetbrains.rd.platform.codeWithMe.model.ConnectionRejectReason
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/**
 * Each argument is handled in turn, and the next one starts only after handleState returns.
 */
fun main(args: Array<String>) = runBlocking {
    // The handler gets a standalone scope with its own Job, so when a state ends that scope, main
    // and its runBlocking go on.
    val handler = GuestConnectionHandler(CoroutineScope(Job()))
    for (arg in args) {
        // For SHARING_FINISHED=Bye the name is SHARING_FINISHED and the message is Bye; an
        // argument without '=' gets a null message.
        val name = arg.substringBefore('=')
        try {
            // A reject reason name is tried first; any other name must be a ConnectionCode, or
            // valueOf throws IllegalArgumentException.
            val state = ConnectionRejectReason.entries.find { it.name == name }?.let { ConnectionRejectedState(it) }
                ?: ConnectionExitState(ConnectionCode.valueOf(name).exitCode(), if ('=' in arg) arg.substringAfter('=') else null)
            handler.handleState(state)
        } catch (e: Exception) {
            // A failing argument is printed and the loop goes on.
            println(e)
        }
    }
}
