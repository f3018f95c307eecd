package com.sylerex.store.api;

/**
 * A store call that did not succeed. The message is safe to log and never holds the secret.
 * Retryable failures (I/O, timeouts, 429, 5xx) may clear up by themselves; the others need the
 * link or config.yml fixed first.
 */
public final class ApiException extends Exception {

    private final int status;
    private final boolean retryable;

    /**
     * @param status the HTTP status the store replied with, or 0 when no reply arrived
     */
    public ApiException(String message, int status, boolean retryable) {
        super(message);
        this.status = status;
        this.retryable = retryable;
    }

    /** The HTTP status of the reply, 0 when the store could not be reached. */
    public int status() { return status; }

    public boolean isRetryable() { return retryable; }
}
