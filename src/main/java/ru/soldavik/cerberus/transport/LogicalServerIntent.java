/*
 * Exposes an expected pinned endpoint; the original address defaults to null.
 */
package ru.soldavik.cerberus.transport;

public interface LogicalServerIntent {
    CerberusTransport.ClientEndpoint cerberus$expectedEndpoint();

    default String cerberus$originalAddress() {
        return null;
    }
}
