// Stand-in for the host IDE's client sessions (com.intellij.openapi.client): the application has one local session.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientSession internal constructor(val clientId: String)

object ClientSessionsUtil {
  private val local = ClientSession("local")

  /**
   * Ignores application and always gives the local session; the IDE gives the current client's
   * session.
   */
  @Suppress("UNUSED_PARAMETER")
  fun getCurrentSession(application: Application): ClientSession = local
}
