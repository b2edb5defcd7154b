package com.belnovel.mobile.ble.exceptions;

/**
 * The Welch Allyn peripheral dropped the link while its stored password was being verified.
 */
public class WelchAllynVerificationFailedException extends Exception {

    public WelchAllynVerificationFailedException() {
        super("Welch Allyn verification failed");
    }
}
