/*
 * Behaves exactly like Connection; only its type tells the two sockets apart.
 */
package com.brilaria.canvas;

/** A second socket to the trade server, used for the captcha before login. */
public final class SecondaryConnection extends Connection {
    public SecondaryConnection(MainCanvas canvas) {
        super(canvas);
    }
}
