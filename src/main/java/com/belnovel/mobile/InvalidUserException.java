/*
 * Checked exception thrown by queueRecord when the session holds no stored user.
 */
package com.belnovel.mobile;

public class InvalidUserException extends Exception {
    public InvalidUserException(String message) {
        super(message);
    }
}
