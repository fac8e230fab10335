// Stand-in for the host program's message dialogs: a modal Swing error dialog.
package com.intellij.openapi.ui

import javax.swing.JOptionPane

object Messages {
    fun showErrorDialog(message: String, title: String) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
    }
}
