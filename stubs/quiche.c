/*
 * Stand-in for the native quiche QUIC library (libquiche), which cannot be had here.
 * It holds exactly the quiche functions that the JNA binding (network/quic/Quiche.kt) calls and
 * speaks a plain symmetric datagram protocol instead of QUIC: no encryption, no certificates, no
 * retransmission of stream data. Two endpoints that both run it connect to each other.
 *
 * Packets (first byte is the type, integers are big-endian):
 *   HELLO  1, flags (1: I have seen your HELLO, 2: my handshake is complete), application protocols
 *          in ALPN wire form; sent and repeated until the handshake completes, answered while the
 *          peer's handshake is not complete. It completes on a HELLO that has seen ours.
 *   STREAM 2, stream id (8), offset (8), fin (1), data
 *   ACK    3; answers STREAM packets so that a sending peer hears from its receiver
 *   CLOSE  4, application flag (1), error code (8)
 * A connection closes on CLOSE, after sending its own CLOSE, or when nothing is received for the
 * idle timeout (which, before the handshake completes, is a handshake timeout).
 */
#include <stdbool.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>

enum { ERR_DONE = -1, ERR_BUFFER_TOO_SHORT = -2, ERR_INVALID_FRAME = -4, ERR_INVALID_PACKET = -5,
       ERR_INVALID_STATE = -6, ERR_INVALID_STREAM_STATE = -7, ERR_TLS_FAIL = -10 };
enum { HELLO = 1, STREAM = 2, ACK = 3, CLOSE = 4 };
enum { SEEN = 1, DONE = 2 };

#define PROTOCOL_VERSION 1
#define MAX_PAYLOAD 1350
#define SEND_CAPACITY (1 << 20)
#define HELLO_INTERVAL_NS 100000000ULL
#define NO_TIMEOUT UINT64_MAX

typedef struct {
    uint64_t idle_timeout_ms;
    uint8_t protos[256];
    size_t protos_len;
} quiche_config;

typedef struct {
    struct sockaddr *from;
    socklen_t from_len;
    struct sockaddr *to;
    socklen_t to_len;
} quiche_recv_info;

typedef struct {
    struct sockaddr_storage from;
    socklen_t from_len;
    struct sockaddr_storage to;
    socklen_t to_len;
    struct timespec at;
} quiche_send_info;

typedef struct {
    bool used, fin;
    uint64_t id, offset;
    uint8_t *data;
    size_t len;
} stream;

typedef struct {
    quiche_config config;
    struct sockaddr_storage local, peer;
    socklen_t local_len, peer_len;
    bool peer_seen, established, hello_due, ack_due, closing, close_sent, closed, app;
    uint64_t error, idle_deadline, next_hello;
    stream in, out; /* in: received, not yet read; out: written, not yet sent (offset: first unsent byte; fin: sent) */
    bool out_fin;
} quiche_conn;

typedef struct {
    uint64_t id;
    bool has;
} quiche_stream_iter;

static uint64_t now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (uint64_t)t.tv_sec * 1000000000ULL + (uint64_t)t.tv_nsec;
}

static void put64(uint8_t *p, uint64_t v) {
    for (int i = 7; i >= 0; i--, v >>= 8) p[i] = (uint8_t)v;
}

static uint64_t get64(const uint8_t *p) {
    uint64_t v = 0;
    for (int i = 0; i < 8; i++) v = v << 8 | p[i];
    return v;
}

static void touch(quiche_conn *c) {
    c->idle_deadline = c->config.idle_timeout_ms ? now_ns() + c->config.idle_timeout_ms * 1000000ULL : NO_TIMEOUT;
}

static bool append(stream *s, const uint8_t *data, size_t len) {
    uint8_t *grown = realloc(s->data, s->len + len);
    if (!grown && s->len + len) return false;
    memcpy(grown + s->len, data, len);
    s->data = grown;
    s->len += len;
    return true;
}

static void consume(stream *s, size_t len) {
    memmove(s->data, s->data + len, s->len - len);
    s->len -= len;
    s->offset += len;
}

/* true when both ALPN wire lists name one protocol in common */
static bool common_protocol(const uint8_t *a, size_t a_len, const uint8_t *b, size_t b_len) {
    for (size_t i = 0; i < a_len; i += 1 + a[i])
        for (size_t j = 0; j < b_len; j += 1 + b[j])
            if (a[i] == b[j] && i + 1 + a[i] <= a_len && j + 1 + b[j] <= b_len && !memcmp(a + i + 1, b + j + 1, a[i]))
                return true;
    return false;
}

quiche_config *quiche_config_new(uint32_t version) {
    return version == PROTOCOL_VERSION ? calloc(1, sizeof(quiche_config)) : NULL;
}

void quiche_config_set_max_idle_timeout(quiche_config *config, uint64_t v) {
    config->idle_timeout_ms = v;
}

int quiche_config_set_application_protos(quiche_config *config, const uint8_t *protos, size_t protos_len) {
    if (protos_len > sizeof(config->protos)) return ERR_BUFFER_TOO_SHORT;
    memcpy(config->protos, protos, protos_len);
    config->protos_len = protos_len;
    return 0;
}

quiche_conn *quiche_connect(const char *server_name, const uint8_t *scid, size_t scid_len,
                            const struct sockaddr *local, size_t local_len,
                            const struct sockaddr *peer, size_t peer_len, const quiche_config *config) {
    (void)server_name, (void)scid, (void)scid_len; /* no certificates and no connection ids to check */
    quiche_conn *c = calloc(1, sizeof(quiche_conn));
    if (!c || local_len > sizeof(c->local) || peer_len > sizeof(c->peer)) {
        free(c);
        return NULL;
    }
    c->config = *config;
    memcpy(&c->local, local, local_len);
    memcpy(&c->peer, peer, peer_len);
    c->local_len = (socklen_t)local_len;
    c->peer_len = (socklen_t)peer_len;
    c->hello_due = true;
    touch(c);
    return c;
}

uint64_t quiche_conn_timeout_as_nanos(const quiche_conn *c) {
    if (c->closed) return NO_TIMEOUT;
    uint64_t deadline = c->idle_deadline;
    if (!c->established && c->next_hello < deadline) deadline = c->next_hello;
    if (deadline == NO_TIMEOUT) return NO_TIMEOUT;
    uint64_t now = now_ns();
    return deadline > now ? deadline - now : 0;
}

uint64_t quiche_conn_timeout_as_millis(const quiche_conn *c) {
    uint64_t nanos = quiche_conn_timeout_as_nanos(c);
    return nanos == NO_TIMEOUT ? NO_TIMEOUT : nanos / 1000000ULL;
}

void quiche_conn_on_timeout(quiche_conn *c) {
    uint64_t now = now_ns();
    if (now >= c->idle_deadline) c->closed = true;
    else if (!c->established && now >= c->next_hello) c->hello_due = true;
}

ssize_t quiche_conn_recv(quiche_conn *c, uint8_t *buf, size_t buf_len, const quiche_recv_info *info) {
    (void)info; /* the socket already matched the peer's address */
    if (c->closed) return (ssize_t)buf_len; /* a closed connection drops what still arrives */
    if (buf_len < 1) return ERR_INVALID_PACKET;
    switch (buf[0]) {
    case HELLO:
        if (buf_len < 2) return ERR_INVALID_PACKET;
        if (!common_protocol(c->config.protos, c->config.protos_len, buf + 2, buf_len - 2)) return ERR_TLS_FAIL;
        c->peer_seen = true;
        if (buf[1] & SEEN) c->established = true;
        if (!(buf[1] & DONE)) c->hello_due = true;
        break;
    case STREAM: {
        if (buf_len < 18) return ERR_INVALID_PACKET;
        uint64_t id = get64(buf + 1), offset = get64(buf + 9);
        if (c->in.used && id != c->in.id) return ERR_INVALID_STREAM_STATE;
        if (offset != c->in.offset + c->in.len) return ERR_INVALID_FRAME; /* a lost or reordered packet */
        if (!append(&c->in, buf + 18, buf_len - 18)) return ERR_BUFFER_TOO_SHORT;
        c->in.used = c->established = c->ack_due = true;
        c->in.id = id;
        c->in.fin |= buf[17] != 0;
        break;
    }
    case ACK:
        if (buf_len != 1) return ERR_INVALID_PACKET;
        c->established = true;
        break;
    case CLOSE:
        if (buf_len != 10) return ERR_INVALID_PACKET;
        c->closed = true;
        break;
    default:
        return ERR_INVALID_PACKET;
    }
    touch(c);
    return (ssize_t)buf_len;
}

bool quiche_conn_is_established(const quiche_conn *c) { return c->established; }

bool quiche_conn_is_in_early_data(const quiche_conn *c) { (void)c; return false; /* no 0-RTT */ }

bool quiche_conn_is_closed(const quiche_conn *c) { return c->closed; }

quiche_stream_iter *quiche_conn_readable(const quiche_conn *c) {
    quiche_stream_iter *it = calloc(1, sizeof(quiche_stream_iter));
    if (it && c->in.used && (c->in.len || c->in.fin)) {
        it->id = c->in.id;
        it->has = true;
    }
    return it;
}

bool quiche_stream_iter_next(quiche_stream_iter *it, uint64_t *stream_id) {
    if (!it || !it->has) return false;
    *stream_id = it->id;
    it->has = false;
    return true;
}

void quiche_stream_iter_free(quiche_stream_iter *it) { free(it); }

ssize_t quiche_conn_stream_recv(quiche_conn *c, uint64_t stream_id, uint8_t *out, size_t buf_len, bool *fin) {
    if (!c->in.used || stream_id != c->in.id) return ERR_INVALID_STREAM_STATE;
    if (!c->in.len && !c->in.fin) return ERR_DONE;
    size_t len = c->in.len < buf_len ? c->in.len : buf_len;
    memcpy(out, c->in.data, len);
    consume(&c->in, len);
    *fin = c->in.fin && !c->in.len;
    return (ssize_t)len;
}

ssize_t quiche_conn_stream_send(quiche_conn *c, uint64_t stream_id, const uint8_t *buf, size_t buf_len, bool fin) {
    if (c->closing || c->closed || !c->established) return ERR_INVALID_STATE;
    if ((c->out.used && stream_id != c->out.id) || c->out_fin) return ERR_INVALID_STREAM_STATE;
    size_t room = SEND_CAPACITY - c->out.len, len = buf_len < room ? buf_len : room;
    if (!len && buf_len) return ERR_DONE;
    if (!append(&c->out, buf, len)) return ERR_DONE;
    c->out.used = true;
    c->out.id = stream_id;
    c->out_fin = fin && len == buf_len;
    return (ssize_t)len;
}

int quiche_conn_close(quiche_conn *c, bool app, uint64_t err, const uint8_t *reason, size_t reason_len) {
    (void)reason, (void)reason_len;
    if (c->closing || c->closed) return ERR_DONE;
    c->app = app;
    c->closing = true;
    c->error = err;
    return 0;
}

ssize_t quiche_conn_send(quiche_conn *c, uint8_t *out, size_t out_len, quiche_send_info *info) {
    if (c->closed) return ERR_DONE;
    if (out_len > MAX_PAYLOAD) out_len = MAX_PAYLOAD;
    if (out_len < 18) return ERR_BUFFER_TOO_SHORT;
    size_t len;
    if (c->closing) {
        out[0] = CLOSE;
        out[1] = c->app;
        put64(out + 2, c->error);
        len = 10;
        c->close_sent = c->closed = true;
    } else if (c->hello_due) {
        out[0] = HELLO;
        out[1] = (c->peer_seen ? SEEN : 0) | (c->established ? DONE : 0);
        if (2 + c->config.protos_len > out_len) return ERR_BUFFER_TOO_SHORT;
        memcpy(out + 2, c->config.protos, c->config.protos_len);
        len = 2 + c->config.protos_len;
        c->hello_due = false;
        c->next_hello = now_ns() + HELLO_INTERVAL_NS;
    } else if (c->out.len || (c->out_fin && !c->out.fin)) {
        size_t data = c->out.len < out_len - 18 ? c->out.len : out_len - 18;
        out[0] = STREAM;
        put64(out + 1, c->out.id);
        put64(out + 9, c->out.offset);
        out[17] = c->out_fin && data == c->out.len;
        memcpy(out + 18, c->out.data, data);
        consume(&c->out, data);
        c->out.fin = out[17];
        len = 18 + data;
    } else if (c->ack_due) {
        out[0] = ACK;
        len = 1;
        c->ack_due = false;
    } else {
        return ERR_DONE;
    }
    memcpy(&info->from, &c->local, c->local_len);
    info->from_len = c->local_len;
    memcpy(&info->to, &c->peer, c->peer_len);
    info->to_len = c->peer_len;
    clock_gettime(CLOCK_MONOTONIC, &info->at);
    return (ssize_t)len;
}

void quiche_conn_free(quiche_conn *c) {
    if (!c) return;
    free(c->in.data);
    free(c->out.data);
    free(c);
}
