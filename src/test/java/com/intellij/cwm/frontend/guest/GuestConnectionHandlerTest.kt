/*
 * Drives GuestConnectionHandler with exit and rejected states, and checks the dialog each state
 * shows and whether the handler's scope is cancelled afterwards. dialogOf runs handleState on a
 * background dispatcher, polls the open windows until a JDialog shows and reads its title and
 * message. It then presses OK on the Swing thread and waits for handleState to finish. The scope
 * and handler are instance fields, and the test runner makes a new instance for each test by
 * default, so a scope cancelled in one test does not carry over to the next.
 */
package com.intellij.cwm.frontend.guest

import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionExitState
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionRejectedState
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.model.ConnectionRejectReason
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GuestConnectionHandlerTest {
    /**
     * Tests read scope.isActive to tell whether the handler ended the session, which cancels this
     * scope.
     */
    private val scope = CoroutineScope(Job())
    private val handler = GuestConnectionHandler(scope)

    private fun exit(code: ConnectionCode, message: String? = null) = ConnectionExitState(code.exitCode(), message)

    // Hands the state to the handler, waits for the dialog it shows, closes it and returns its title and text
    private fun dialogOf(state: ConnectionState): Pair<String, Any> {
        // handleState runs off the test thread because the error dialog is modal: calling it here
        // would block before the test could close the dialog.
        val handling = CoroutineScope(Dispatchers.Default).async { handler.handleState(state) }
        // This polls up to 500 times, 20 ms apart, so about 10 seconds. If no showing JDialog
        // appears, firstNotNullOf throws NoSuchElementException and the test fails.
        val dialog = (1..500).firstNotNullOf { Thread.sleep(20); Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } }
        // A message dialog holds its JOptionPane as the only component of its content pane.
        val pane = dialog.contentPane.components.single() as JOptionPane
        val shown = dialog.title to pane.message
        // Setting the pane's value on the Swing thread hides the dialog as if OK were pressed,
        // which lets the modal call and handleState return.
        SwingUtilities.invokeAndWait { pane.value = JOptionPane.OK_OPTION }
        // await also rethrows any exception from handleState, so a failed handling fails the test.
        runBlocking { handling.await() }
        return shown
    }

    @Test
    fun `an exit state shows its dialog and then ends the session`() {
        assertEquals("Removed from Session" to "The host removed you from the session.", dialogOf(exit(ConnectionCode.GUEST_KICKED)))
        // After the dialog closes, the handler is expected to have cancelled the scope.
        assertFalse(scope.isActive)
    }

    @Test
    fun `a lost host connection shows the error dialog and then ends the session`() {
        assertEquals("Connection Lost" to "The connection to the host was lost.", dialogOf(exit(ConnectionCode.HOST_CONNECTION_LOST)))
        assertFalse(scope.isActive)
    }

    @Test
    fun `a dialog shows the given message, or else its default text`() {
        assertEquals("Session Ended" to "Bye", dialogOf(exit(ConnectionCode.SHARING_FINISHED, "Bye")))
        // With no message given, the dialog falls back to its default text.
        assertEquals("Cannot Join" to "Could not join the session.", dialogOf(exit(ConnectionCode.JOIN_FAILED)))
    }

    @Test
    fun `a declined connection shows the reason and then ends the session`() {
        assertEquals(
            "Connection Declined" to "The host declined your request to join.",
            dialogOf(ConnectionRejectedState(ConnectionRejectReason.UserDeclined))
        )
        assertFalse(scope.isActive)
    }

    @Test
    fun `states without a dialog and the error paths`() = runBlocking {
        // Neither state is expected to show a dialog, so handleState can run directly on the test
        // thread. CONNECTED leaves the scope active, and DISCONNECTED ends it.
        handler.handleState(exit(ConnectionCode.CONNECTED))
        assertTrue(scope.isActive)
        handler.handleState(exit(ConnectionCode.DISCONNECTED))
        assertFalse(scope.isActive)

        // NO_SESSION_FOUND is expected to throw rather than show a dialog.
        assertFailsWith<IllegalArgumentException> { handler.handleState(exit(ConnectionCode.NO_SESSION_FOUND)) }
        // The exception's message is expected to hold the client id, which getCurrentSession takes
        // from the user.name property.
        val error = assertFailsWith<IllegalStateException> {
            handler.handleState(ConnectionRejectedState(ConnectionRejectReason.OtherControllerLaunched))
        }
        // error.message is also given as the assertion's failure text, so a failing run prints it.
        assertTrue(System.getProperty("user.name") in error.message!!, error.message)
    }
}
