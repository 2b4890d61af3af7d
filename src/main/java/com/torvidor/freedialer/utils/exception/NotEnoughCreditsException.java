/*
 * Checked exception signalling too few credits, so callers must catch or declare it.
 */
package com.torvidor.freedialer.utils.exception;

public class NotEnoughCreditsException extends Exception {


    public NotEnoughCreditsException(String message) {
        super(message);
    }
}
