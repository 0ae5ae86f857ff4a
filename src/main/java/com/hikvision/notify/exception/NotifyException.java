package com.hikvision.notify.exception;

/**
 * Checked exception thrown by every notify API method, built from a message or from the broker
 * client's cause.
 */
public class NotifyException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotifyException(String message) {
        super(message);
    }

    public NotifyException(Throwable cause) {
        super(cause);
    }
}
