/*
 * Runs a TURN client over one UDP socket. A receive loop on the IO dispatcher sends channel data
 * to socket and hands every other STUN message to the coroutine waiting on its transaction id.
 * Each request goes through transact, which encodes it with the current credentials and sends it
 * up to four times, 500 ms apart. allocate runs first: it answers an Unauthorized reply by storing
 * a long-term credential session with the server's realm and nonce, which all later requests
 * carry, and it starts a single keep-alive. Ending the lifetime closes the socket and the STUN
 * stack, which ends the receive loop.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.network.turn.data.Allocation
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.ice4j.StunException
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.ChannelData
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

/**
 * A client of one TURN server over UDP: allocates a relay (answering the server's long-term credential
 * challenge), installs permissions and binds channels for peers, keeps them alive while [lifetime] lasts,
 * and relays data to and from the peers through [socket].
 */
class TurnClient(
  private val lifetime: Lifetime,
  private val serverAddress: InetSocketAddress,
  private val username: String,
  private val password: String,
  private val refreshDelay: Duration = 30.seconds
) {
  /**
   * Bound to an ephemeral local port; requests and relayed data share it.
   */
  private val udp = DatagramSocket()
  /**
   * Encodes requests and holds the registered credentials; the receive loop, not the stack, reads
   * the socket.
   */
  private val stunStack = StunStack()
  /**
   * Keyed by a ByteBuffer wrapping the transaction id, because ByteBuffer compares contents while
   * byte arrays compare identity.
   */
  private val pending = ConcurrentHashMap<ByteBuffer, CompletableDeferred<Message>>()

  /**
   * Null until the server first asks for authentication; after that, every request carries its
   * attributes.
   */
  @Volatile
  private var credentials: LongTermCredentialSession? = null

  /** When each peer's permission ends, by the peer's IP address (permissions ignore the port). */
  internal val peerPermissions = ConcurrentHashMap<InetAddress, TimeSource.Monotonic.ValueTimeMark>()

  /**
   * Backed by this client, which hands it channel data from the receive loop.
   */
  val socket = TurnRelayedSocket(this)

  /**
   * Set by the first allocate that gets this far and never reset, so only one keep-alive runs for
   * the client's life.
   */
  val isKeepAliveThreadRunning = AtomicBoolean(false)

  /**
   * Null until activateAllocationFromSuccessResponse sets it.
   */
  @Volatile
  var activeAllocationOrNull: Allocation? = null
    private set

  init {
    lifetime.onTermination {
      // Closing udp makes receive throw; the loop then returns without a warning, because the
      // lifetime is no longer alive.
      udp.close()
      stunStack.shutDown()
    }
    // Starts with the client, before allocate, so the answer to the first request is caught.
    lifetime.launch(Dispatchers.IO) { receiveLoop() }
  }

  /** Allocates a relay, authenticating when the server asks to, and starts the keep-alive. */
  suspend fun allocate(): Allocation {
    // Goes without credentials unless an earlier allocate has already stored them.
    val response = transact { MessageFactory.createAllocateRequest(UDP, false) }
    // Any answer other than Unauthorized, whether success or another error, goes through checked,
    // which throws for errors.
    if (errorCode(response) != ErrorCodeAttribute.UNAUTHORIZED.code) {
      AllocateTurnRequest(this)(checked(response))
    }
    else {
      val realm = (response.getAttribute(Attribute.REALM) as RealmAttribute).realm
      // Registered with the stack's credentials manager for encoding, and kept so that transact
      // adds its attributes.
      credentials = LongTermCredentialSession(LongTermCredential(username, password), realm).also {
        it.setNonce(nonceOf(response))
        stunStack.credentialsManager.registerAuthority(it)
      }
      // The second request is a fresh transaction that now carries username, realm and nonce.
      AllocateWithAuthTurnRequest(this)(checked(transact { MessageFactory.createAllocateRequest(UDP, false) }))
    }
    // compareAndSet lets only the first successful allocate start the keep-alive; later calls
    // reuse it.
    if (isKeepAliveThreadRunning.compareAndSet(false, true)) {
      lifetime.launch { StartKeepAliveThreadLambda(this@TurnClient, lifetime, refreshDelay).run() }
    }
    // Relies on the success handling above having set the allocation; !! throws when none is set.
    return activeAllocationOrNull!!
  }

  fun activateAllocationFromSuccessResponse(message: Message) {
    // The relayed address is XOR-encoded with the transaction id, so it is decoded using this
    // message's id.
    val relayed = message.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as XorRelayedAddressAttribute
    // Each allocation gets a lifetime nested in the client's, so it ends no later than the client.
    val allocation = Allocation(relayed.getAddress(message.transactionID), lifetime.createNested(), lifetimeOf(message))
    activeAllocationOrNull = allocation
    logger.info("TURN allocation ${allocation.relayedAddress} is active for ${allocation.duration}")
  }

  /**
   * Does nothing before the first allocation; a failure response throws through checked.
   */
  suspend fun refreshAllocation() {
    val allocation = activeAllocationOrNull ?: return
    // The new lifetime counts from now: a LIFETIME of 600 gives 600 seconds from the refresh.
    allocation.updateLifetimeFromNow(lifetimeOf(checked(transact { MessageFactory.createRefreshRequest() })))
    logger.info("TURN allocation ${allocation.relayedAddress} is refreshed for ${allocation.duration}")
  }

  suspend fun createPermission(peerAddress: TransportAddress) {
    // it is the transaction id generated by transact.
    val response = transact { MessageFactory.createCreatePermissionRequest(peerAddress, it) }
    CreatePermissionTurnRequest(this, peerAddress)(checked(response))
  }

  fun updatePeerPermissions(peerAddress: TransportAddress) {
    // Keyed by IP only, so one permission covers every port of the peer; each call moves the end
    // to 5 minutes after now.
    peerPermissions[peerAddress.address] = TimeSource.Monotonic.markNow() + PERMISSION_LIFETIME
  }

  /** Binds [channelNumber] to the peer, or refreshes the binding; asks again with the fresh nonce when the server's is stale. */
  suspend fun channelBind(channelNumber: Char, peerAddress: TransportAddress) {
    val response = transact { MessageFactory.createChannelBindRequest(channelNumber, peerAddress, it) }
    // Only STALE_NONCE gets a second try; any other error throws in checked.
    if (errorCode(response) != ErrorCodeAttribute.STALE_NONCE.code) {
      ChannelBindTurnRequest(this, channelNumber, peerAddress)(checked(response))
      return
    }
    // Updates the shared session, so the retry and all later requests carry the new nonce.
    credentials?.setNonce(nonceOf(response))
    val retried = transact { MessageFactory.createChannelBindRequest(channelNumber, peerAddress, it) }
    ChannelBindWithNonceTurnRequest(this, channelNumber, peerAddress)(checked(retried))
  }

  /**
   * Returns the stored info for a channel even when peerAddress differs, since only the first peer
   * for a number is stored.
   */
  fun getOrPutChannelInfo(channelNumber: Char, peerAddress: InetSocketAddress): ChannelInfo =
    socket.peersByChannel.getOrPut(channelNumber) { ChannelInfo(channelNumber, peerAddress) }

  internal suspend fun sendToServer(bytes: ByteArray) {
    // Runs the blocking send on the IO dispatcher.
    withContext(Dispatchers.IO) { udp.send(DatagramPacket(bytes, bytes.size, serverAddress)) }
  }

  /** Sends the request built for a new transaction id (with the credentials, once known) and waits for its response. */
  private suspend fun transact(build: (ByteArray) -> Request): Message {
    // A new id per call: retransmissions of one request share its id and bytes, while a new
    // transact never matches an old response.
    val id = TransactionID.createNewTransactionID().bytes
    val request = build(id)
    // Set again after building, so the request carries id even if build ignores its argument.
    request.transactionID = id
    // Credentials are added before encoding, because encoding fixes the bytes that every attempt
    // sends.
    credentials?.addAttributes(request)
    val bytes = request.encode(stunStack)
    val key = ByteBuffer.wrap(id)
    val response = CompletableDeferred<Message>()
    // Registered before the first send, so an early response is not missed.
    pending[key] = response
    try {
      // Up to 4 sends, 500 ms apart; a request still unanswered after about 2 s throws TurnError
      // with code 0.
      repeat(ATTEMPTS) {
        sendToServer(bytes)
        // On timeout the deferred stays registered, so a late answer to an earlier send still
        // completes it.
        withTimeoutOrNull(RETRANSMISSION_TIMEOUT) { response.await() }?.let { return it }
      }
    }
    finally {
      // Removed on return, failure or cancellation; a response that arrives after this finds no
      // entry and is dropped.
      pending.remove(key)
    }
    throw TurnError(0, "TURN server $serverAddress did not answer ${request.name}")
  }

  private suspend fun receiveLoop() {
    val buffer = ByteArray(MAX_DATAGRAM)
    // The buffer is reused, and each datagram is copied out at its own length before decoding.
    while (lifetime.isAlive) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        udp.receive(packet)
      }
      catch (e: SocketException) {
        // A failure after the lifetime has ended is the expected close, so it is not logged.
        if (lifetime.isAlive) logger.warn("TURN client socket failed", e)
        return
      }
      val bytes = buffer.copyOf(packet.length)
      try {
        // Channel data is told apart from STUN messages by its leading bits, and goes to the
        // relayed socket.
        if (ChannelData.isChannelDataMessage(bytes)) {
          socket.onChannelData(ChannelData.decode(bytes, 0.toChar()))
        }
        else {
          val message = Message.decode(bytes, 0, bytes.size)
          // Messages with no pending transaction, late replies included, are dropped.
          pending[ByteBuffer.wrap(message.transactionID)]?.complete(message)
        }
      }
      catch (e: StunException) {
        // A malformed datagram is logged and skipped, and the loop carries on.
        logger.warn("Dropped a malformed datagram from the TURN server", e)
      }
    }
  }

  private fun checked(response: Message): Message {
    // Success responses pass through unchanged.
    if (!Message.isErrorResponseType(response.messageType)) return response
    val error = response.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute
    // An error response without ERROR-CODE reports code 0.
    val code = error?.errorCode?.code ?: 0
    throw TurnError(code, "${response.name}: $code ${error?.reasonPhrase}")
  }

  /**
   * Null for success responses and for responses without ERROR-CODE.
   */
  private fun errorCode(response: Message): Int? =
    (response.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute)?.errorCode?.code

  private fun nonceOf(response: Message): ByteArray = (response.getAttribute(Attribute.NONCE) as NonceAttribute).nonce

  private fun lifetimeOf(response: Message): Duration =
    (response.getAttribute(Attribute.LIFETIME) as LifetimeAttribute).lifetime.seconds

  companion object {
    val logger: Logger = logger<TurnClient>()

    /**
     * updatePeerPermissions adds this span on each grant.
     */
    internal val PERMISSION_LIFETIME = 5.minutes
    /**
     * Sent as the requested transport of every Allocate request.
     */
    private const val UDP: Byte = 17
    private const val ATTEMPTS = 4
    private val RETRANSMISSION_TIMEOUT = 500.milliseconds
    private const val MAX_DATAGRAM = 65536
  }
}
