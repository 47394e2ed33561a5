/*
 * The hierarchy is sealed and every state is a singleton, so a when over ConnectionStateKind can
 * be exhaustive without an else branch. As data objects, the states print their own names and
 * compare equal by type.
 */
package com.jetbrains.rd.platform.codeWithMe.comms.state

/**
 * The states of a connection, as `ConnectionStateHolder` moves between them:
 * [NotConnected] is the initial state, [Connecting] starts a connection that ends [Connected],
 * [Faulted] (an error), [Closed] (a normal stop) or [Declined] (refused); [Terminated] is final.
 */
sealed class ConnectionStateKind {
  data object NotConnected : ConnectionStateKind()
  data object Connecting : ConnectionStateKind()
  data object Connected : ConnectionStateKind()
  data object Faulted : ConnectionStateKind()
  data object Closed : ConnectionStateKind()
  data object Declined : ConnectionStateKind()
  data object Terminated : ConnectionStateKind()
}
