/*
 * Unchecked exception with a message and optional cause, adding nothing to RuntimeException.
 */
package ru.soldavik.cerberus.client;

public final class VaultException extends RuntimeException {
    public VaultException(String message) {
        super(message);
    }

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
