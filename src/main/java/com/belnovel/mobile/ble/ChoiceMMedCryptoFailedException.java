/*
 * Unchecked exception whose message is handed straight to RuntimeException's constructor.
 */
package com.belnovel.mobile.ble;

class ChoiceMMedCryptoFailedException extends RuntimeException {

    ChoiceMMedCryptoFailedException(String message, byte[] value) {
        super(message);
    }

}
