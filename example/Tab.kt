/*
 * Exercises the client's connection tab against a real loopback session. liveWire builds a client
 * wire and a peer over TCP, registers the wire for the current client, and returns it together
 * with a queue of the bytes the peer delivers. tabJob changes the tab's controls one at a time.
 * After each change, step sends a data frame, times its arrival at the peer, and prints the
 * control tree and the transport timeouts. Controls are picked by their position in the tree, so
 * indices such as fields[2] follow the tab's layout.
 */
package example

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.buffering.ConnectionImpl
import com.intellij.platform.split.connection.controlCenterTab.ClientConnectionConfigInternalWidgetTab
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.registry.ClientWireRegistry
import com.intellij.platform.split.connection.registry.WireConnection
import com.intellij.platform.split.connection.registry.WireLink
import com.intellij.platform.split.connection.session.ErrorValue
import com.intellij.platform.split.connection.session.FrameConnection
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit

/**
 * `tab`: the control-center connection tab over a live loopback session that is registered as the current client's
 * wire; a user ticks the enable box, enters a direct ping delay, an idle timeout, two wrong values (the first one
 * may be given), resets, and drops the transport and then the wire.
 */
fun tabJob(args: List<String>) {
  val lifetime = LifetimeDefinition()
  val (wire, delivered) = liveWire(lifetime)

  val control = ClientConnectionConfigInternalWidgetTab().getControl(lifetime, object : Project {})
  val fields = control.all<BeTextBox>() // direct delay, UI delay, idle timeout, pings interval, termination delay
  awaitPing("the first ping") { wire.directPing.value > 0 }
  step("opened", control, wire, delivered)
  control.all<BeCheckbox>().single().checked.set(true)
  step("ticked the enable box", control, wire, delivered)
  fields[0].text.set("200")
  // Any ping of at least 100 ms is taken as proof that the entered delay is in effect.
  awaitPing("a ping over the delayed transport") { wire.directPing.value >= 100 }
  step("entered 200 ms as the direct ping delay", control, wire, delivered)
  fields[2].text.set("30")
  @Suppress("UNCHECKED_CAST") (control.all<BeComboBox<*>>()[2] as BeComboBox<DurationUnit>).selected.set(DurationUnit.SECONDS)
  step("set the idle timeout to 30 seconds", control, wire, delivered)
  // Without an argument the non-numeric "abc" is entered, and then "-1", so both an unparsable
  // interval and a negative one are shown.
  fields[3].text.set(args.getOrElse(0) { "abc" })
  step("entered '${fields[3].text.value}' as the pings interval", control, wire, delivered)
  fields[3].text.set("-1")
  step("entered '-1' as the pings interval", control, wire, delivered)
  control.all<BeLink>().single().click()
  step("pressed the reset link", control, wire, delivered)
  control.all<BeButton>().first { it.text == "Drop transport" }.click()
  step("pressed Drop transport", control, wire, delivered)
  control.all<BeButton>().first { it.text == "Drop wire" }.click()
  step("pressed Drop wire", control, wire, delivered)
  lifetime.terminate()
}

/** Prints the tree, what a data frame meets on the wire now, and the timeouts. */
private fun step(title: String, control: BeControl, wire: WireConnection, delivered: LinkedBlockingQueue<ByteArray>) {
  Thread.sleep(600) // lets the UI take the changes in
  // There are three cases. A closed wire gets no frame. A wire without a remote endpoint still
  // takes the frame, which the session keeps pending. Otherwise the time from the send until the
  // peer's queue yields a frame is measured; for example, 203,500,000 ns prints as 203 ms after
  // the integer division.
  val frame = when {
    wire.state.value == ErrorValue -> "the wire is closed"
    wire.remoteEndpoint == null -> {
      wire.send(title.toByteArray())
      "no transport: the session holds ${wire.session.getPendingBytes()} bytes for the next one"
    }
    else -> {
      val sent = System.nanoTime()
      wire.send(title.toByteArray())
      checkNotNull(delivered.poll(10, TimeUnit.SECONDS)) { "the peer got no frame" }
      "a data frame took ${(System.nanoTime() - sent) / 1_000_000} ms to reach the peer"
    }
  }
  println("== $title")
  print(control.print())
  println("-- $frame; idle timeout ${TransportTimeouts.connectionIdleTimeout}, pings interval ${TransportTimeouts.pingsInterval}, " +
          "termination delay ${TransportTimeouts.transportLifetimeTerminationDelay}")
}

/**
 * The condition is checked before the deadline, so a condition that is already true returns at
 * once even when no time is left.
 */
private fun awaitPing(what: String, done: () -> Boolean) {
  val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
  while (!done()) {
    check(System.nanoTime() < end) { "no $what" }
    Thread.sleep(50)
  }
}

internal inline fun <reified T : BeControl> BeControl.all(): List<T> = tree().filterIsInstance<T>()

/**
 * The order is depth-first with each parent before its children, so the index order of all() is
 * the order in which the tab's controls are nested and listed.
 */
internal fun BeControl.tree(): List<BeControl> = listOf(this) + children.flatMap { it.tree() }

/** A session over loopback TCP registered as the current client's wire, and its peer, which hands on what it gets. */
internal fun liveWire(lifetime: LifetimeDefinition): Pair<WireConnection, LinkedBlockingQueue<ByteArray>> {
  val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  val (clientChannel, peerChannel) = connectPair(listener)
  // The wire gets a nested lifetime so that Drop wire can terminate it without ending the peer,
  // which stays on the outer lifetime.
  val wireLifetime = lifetime.createNested()
  val wire = WireConnection(wireLifetime, FrameConnection(wireLifetime, "client", false))
  val peer = WireConnection(lifetime, FrameConnection(lifetime, "peer", true))
  val delivered = LinkedBlockingQueue<ByteArray>()
  // Both ends attach at the same time, the peer in a child coroutine and the client here. The
  // scope waits for both resumes before the wire is registered.
  runBlocking {
    coroutineScope {
      val peerResumed = async { attach(lifetime, peer, tcpTransport(lifetime, "peer-1", peerChannel)) { delivered.put(it) } }
      attach(lifetime, wire, tcpTransport(lifetime, "client-1", clientChannel)) {}
      peerResumed.await()
    }
  }
  // Registering under the current session's client id is what lets the tab's currentWire find this
  // wire.
  service<ClientWireRegistry>().register(ClientSessionsUtil.getCurrentSession(application).clientId, WireLink(wireLifetime, wire))
  return wire to delivered
}

/** Takes [transport] into use for [wire]: its frames go to the wire, which resumes the session over it. */
private suspend fun attach(lifetime: Lifetime, wire: WireConnection, transport: TransportInfo, deliver: (ByteArray) -> Unit) {
  // Order matters: the transport is set and the subscription is made before start, and
  // frames.close after the resend ends the first phase so that later frames reach the subscriber.
  // Only non-null results of wire.receive are passed on.
  wire.setTransport(transport)
  val frames = (transport.frameTransport as ConnectionImpl).frames
  frames.subscribe(lifetime, { true }) { frame -> wire.receive(frame)?.let(deliver) }
  frames.start()
  wire.session.resendPendingFrames(transport)
  frames.close()
}
