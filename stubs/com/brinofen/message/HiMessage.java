/*
 * Stand-in for the platform's message (com.brinofen.message.HiMessage): holds the body tree.
 */
package com.brinofen.message;

public class HiMessage {
    private final HiETF body = new HiETF("ROOT");

    public HiETF getETFBody() {
        return body;
    }
}
