/*
 * Shows the guest's modal error dialogs for sessions that were refused or ended. Each public
 * function picks a bundle key and passes it, with an optional message, to showDialog. showDialog
 * reads '<key>.title' and, when no message is given, '<key>.text' from CodeWithMeCommonBundle. It
 * then runs the optional onClose callback once the dialog call has returned.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {

    fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) = showDialog("guest.limit.reached", null, onClose)

    fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) = showDialog("no.retries.left", null, onClose)

    fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)? = null) =
        showDialog("session.not.found", message, onClose)

    fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)? = null) =
        showDialog("connection.declined", message, onClose)

    fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) = showDialog("free.session.ended", null, onClose)

    fun showKickedByHostDialog(onClose: (() -> Unit)? = null) = showDialog("kicked.by.host", null, onClose)

    fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)? = null) =
        showDialog("session.ended.by.host", message, onClose)

    fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)? = null) =
        showDialog("host.exiting", message, onClose)

    fun showCwmErrorDialog(message: String, onClose: (() -> Unit)? = null) = showDialog("join.failed", message, onClose)

    // Shows a modal dialog titled by the key's bundle text, with the given message or else the key's text
    private fun showDialog(key: String, message: String?, onClose: (() -> Unit)?) {
        // For showKickedByHostDialog() the text is kicked.by.host.text. A key missing from the
        // bundle throws before any dialog shows.
        Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("$key.text"), CodeWithMeCommonBundle.message("$key.title"))
        // onClose runs only after showErrorDialog returns, and never if looking up a text or
        // showing the dialog threw.
        onClose?.invoke()
    }
}
