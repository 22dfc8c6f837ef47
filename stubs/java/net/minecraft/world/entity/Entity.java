// Stand-in for Minecraft's Entity (host class, not rebuilt): an id, a world and a view direction.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private final Level level;
    private float yRot;
    private float xRot;
    private boolean removed;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID m_20148_() { return uuid; }
    public Level m_9236_() { return level; }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void turn(float yaw, float pitch) { yRot = yaw; xRot = pitch; }
    public boolean m_6084_() { return !removed; }
    public void discard() { removed = true; }
}
