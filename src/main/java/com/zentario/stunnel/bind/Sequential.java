/*
 * Pairs a SequentialType with an optional value, which stays null under the one-argument
 * constructor.
 */
package com.zentario.stunnel.bind;

public class Sequential {
    private SequentialType type;
    private String value;

    public Sequential(SequentialType type) {
        this.type = type;
    }

    public Sequential(SequentialType type, String value) {
        this.type = type;
        this.value = value;
    }

}
