/*
 * Returns texts from messages.CodeWithMeCommonBundle by key; an unknown key throws
 * MissingResourceException.
 */
package com.intellij.cwm.plugin.common

import java.util.ResourceBundle

object CodeWithMeCommonBundle {
    private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

    fun message(key: String): String = bundle.getString(key)
}
