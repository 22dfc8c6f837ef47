/*
 * Checks that SkinNetwork changes and assets survive encode and decode, and that decoding refuses
 * the shapes shown: the flagged change with an empty PNG, the unknown model "wide", trailing bytes
 * after a change, and an asset digest in uppercase. An asset with an empty model, an empty digest
 * and no PNG still decodes, with a PNG of length zero.
 */
package ru.soldavik.cerberus.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class SkinNetworkTest {
    /**
     * Returns a buffer holding one encoded change, ready for decodeChange.
     */
    private static FriendlyByteBuf change(SkinNetwork.Change change) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        SkinNetwork.encodeChange(change, buffer);
        return buffer;
    }

    @Test
    void changesAndAssetsOfOnlyTheirShapesPass() {
        SkinNetwork.Change change = SkinNetwork.decodeChange(change(new SkinNetwork.Change(7, false, "slim", new byte[] {1, 2})));
        assertEquals("slim", change.model());
        assertArrayEquals(new byte[] {1, 2}, change.png());
        assertThrows(IllegalArgumentException.class, () -> SkinNetwork.decodeChange(change(new SkinNetwork.Change(7, true, "slim", new byte[0]))));
        assertThrows(IllegalArgumentException.class, () -> SkinNetwork.decodeChange(change(new SkinNetwork.Change(7, false, "wide", new byte[] {1}))));
        // One extra boolean after a valid change makes decoding fail, so every byte must be
        // consumed.
        assertThrows(IllegalArgumentException.class, () -> SkinNetwork.decodeChange(change(new SkinNetwork.Change(7, false, "slim", new byte[] {1})).writeBoolean(true)));

        FriendlyByteBuf cleared = new FriendlyByteBuf(Unpooled.buffer());
        SkinNetwork.encodeAsset(new SkinNetwork.Asset(UUID.randomUUID(), "", "", new byte[0]), cleared);
        assertEquals(0, SkinNetwork.decodeAsset(cleared).png().length);
        FriendlyByteBuf upper = new FriendlyByteBuf(Unpooled.buffer());
        SkinNetwork.encodeAsset(new SkinNetwork.Asset(UUID.randomUUID(), "classic", "AB".repeat(32), new byte[] {1}), upper);
        assertThrows(IllegalArgumentException.class, () -> SkinNetwork.decodeAsset(upper));
    }
}
