// Stand-in for the host IDE's client sessions (com.intellij.openapi.client): the application has one local session.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientAppSession internal constructor(val clientId: String)

object ClientSessionsUtil {
  private val local = ClientAppSession("Host")

  @Suppress("UNUSED_PARAMETER")
  fun getCurrentSession(application: Application): ClientAppSession = local
}
