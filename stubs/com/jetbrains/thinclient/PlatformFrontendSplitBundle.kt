// Stand-in for the host program's message bundle: texts from messages/PlatformFrontendSplitBundle.properties.
package com.jetbrains.thinclient

import java.util.ResourceBundle

object PlatformFrontendSplitBundle {
    private val bundle = ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle")

    fun message(key: String): String = bundle.getString(key)
}
