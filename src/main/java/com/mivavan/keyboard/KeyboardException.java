package com.mivavan.keyboard;

public class KeyboardException extends Exception {
    /**
     * Constructs a new {@code KeyboardException} that includes the current stack trace.
     */
    public KeyboardException(String detailMessage) {
        // The prefix is prepended to every message, so getMessage never returns the bare detail
        // text.
        super("KeyboardException: " + detailMessage);
    }
}
