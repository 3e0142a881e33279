/*
 * encode is static and keeps no state; the account and password are per instance and play no part
 * in framing.
 */
package com.brilaria.codec;

import java.nio.ByteBuffer;

/**
 * Packet framing: function id (2 bytes), body length (4 bytes), body, big-endian; replies carry
 * the request's id. Also holds the account and encoded password that later requests send.
 */
public final class PacketCodec {
    private String account = "";
    private String password = "";

    public static byte[] encode(short funId, byte[] body) {
        // Example: id 204 with a 3-byte body gives 9 bytes: 00 CC, then 00 00 00 03, then the
        // body; ByteBuffer writes big-endian by default.
        return ByteBuffer.allocate(6 + body.length).putShort(funId).putInt(body.length).put(body).array();
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
