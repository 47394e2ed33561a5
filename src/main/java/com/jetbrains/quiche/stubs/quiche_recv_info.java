/*
 * JNA lays these fields out in FieldOrder sequence, so that order must match quiche's C struct.
 * The constructor sets all four at once, with from_len and to_len as the byte lengths behind the
 * two pointers.
 */
package com.jetbrains.quiche.stubs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** quiche's {@code quiche_recv_info}: where a received datagram came from and where it arrived. */
@Structure.FieldOrder({"from", "from_len", "to", "to_len"})
public class quiche_recv_info extends Structure {
  public Pointer from;
  public int from_len;
  public Pointer to;
  public int to_len;

  public quiche_recv_info(Pointer from, int from_len, Pointer to, int to_len) {
    this.from = from;
    this.from_len = from_len;
    this.to = to;
    this.to_len = to_len;
  }
}
