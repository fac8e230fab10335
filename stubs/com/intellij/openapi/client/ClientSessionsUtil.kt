// Stand-in for the host program's client sessions: the running guest's id is taken from the process.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
    /**
     * Ignores application; the id is always user.name.
     */
    fun getCurrentSession(application: Application): ClientSession =
        ClientSession(ClientId(System.getProperty("user.name")))
}
