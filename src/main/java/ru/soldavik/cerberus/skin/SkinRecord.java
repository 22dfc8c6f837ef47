/*
 * Immutable skin entry whose PNG bytes are cloned on construction and on every read.
 */
package ru.soldavik.cerberus.skin;

import java.util.UUID;

public record SkinRecord(UUID playerId, String name, String model, String digest, byte[] png) {
    public SkinRecord { png = png.clone(); }
    @Override public byte[] png() { return png.clone(); }
}
