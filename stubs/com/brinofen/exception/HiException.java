/*
 * Stand-in for the platform's checked exception (com.brinofen.exception.HiException).
 */
package com.brinofen.exception;

public class HiException extends Exception {
    public HiException(Throwable cause) {
        super(cause);
    }
}
