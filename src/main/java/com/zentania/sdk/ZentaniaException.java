package com.zentania.sdk;

/**
 * Unchecked exception thrown by the SDK when a mini app is given invalid values or its stored data
 * cannot be read back.
 */
public class ZentaniaException extends RuntimeException {

    public ZentaniaException(String message) {
        super(message);
    }

    public ZentaniaException(String message, Throwable cause) {
        super(message, cause);
    }
}
