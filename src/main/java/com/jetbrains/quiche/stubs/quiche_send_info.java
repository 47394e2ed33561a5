package com.jetbrains.quiche.stubs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * quiche's {@code quiche_send_info}, filled by {@code quiche_conn_send}: the addresses of a datagram to send
 * (each a {@code sockaddr_storage}: 128 bytes, 8-aligned) and the monotonic time to send it at.
 */
@Structure.FieldOrder({"from", "from_len", "to", "to_len", "at_sec", "at_nsec"})
public class quiche_send_info extends Structure {
  // 16 longs of 8 bytes make the 128 bytes, and the long element type carries the 8-byte
  // alignment.
  public long[] from = new long[16];
  public int from_len;
  public long[] to = new long[16];
  public int to_len;
  public long at_sec;
  public long at_nsec;

  // Backs the struct with the given native memory instead of allocating its own, so field values
  // come from whatever quiche wrote there once JNA reads it.
  public quiche_send_info(Pointer memory) {
    super(memory);
  }
}
