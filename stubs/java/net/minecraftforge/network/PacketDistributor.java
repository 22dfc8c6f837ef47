// Stand-in for Forge's PacketDistributor (host class, not rebuilt): only the single-player target.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /**
     * Only PLAYER exists here; Forge also offers ALL, SERVER, DIMENSION, NEAR and other targets.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(packet -> ((ServerPlayer) target.get()).connection().m_129512_(packet));
    }

    public record PacketTarget(java.util.function.Consumer<Packet<?>> sender) {
    }
}
