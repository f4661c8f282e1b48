/*
 * Error that ad request handlers receive, holding a message and an optional underlying cause.
 */
package com.obleno.sdk;

public class OblenoSDKError {

    private final String message;
    private final Throwable cause;

    public OblenoSDKError(String message) {
        this(message, null);
    }

    public OblenoSDKError(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String toString() {
        // A cause adds its simple class name and message in parentheses, e.g. "OblenoSDKError:
        // failed (IOException: reset)"; without a cause only the message follows the prefix.
        return "OblenoSDKError: " + message
                + (cause != null ? " (" + cause.getClass().getSimpleName() + ": " + cause.getMessage() + ")" : "");
    }
}
