/*
 * Carries the challenge the handshake handler sent and the response the client returned, as one
 * object passed down the pipeline to the session handler.
 */
package com.zentario.desktop.protocol;

public class HandshakeData {
    private byte[] challenge;
    private byte[] response;

    public HandshakeData() {
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }
}
