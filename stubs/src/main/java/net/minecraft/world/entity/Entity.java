// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Position, movement and state of a thing in the world; the host sets the fields. */
public class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    protected final UUID uuid;
    protected final Level level;
    public int f_19797_;
    public Vec3 position = Vec3.ZERO;
    public Vec3 deltaMovement = Vec3.ZERO;
    public boolean onGround = true, inWater, swimming, fallFlying, invisible;
    public Entity vehicle;
    public final Set<MobEffect> effects = new HashSet<>();
    protected EntityType type = new EntityType("minecraft:pig");

    public Entity(UUID uuid, Level level) { this.uuid = uuid; this.level = level; }

    public UUID m_20148_() { return uuid; }
    public int m_19879_() { return id; }
    public Component m_7755_() { return Component.m_237113_(uuid.toString()); }
    public Level m_9236_() { return level; }
    public MinecraftServer m_20194_() { return null; }
    public EntityType m_6095_() { return type; }
    public Vec3 m_20182_() { return position; }
    public Vec3 m_20184_() { return deltaMovement; }
    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }
    public float m_20206_() { return 1.8f; }
    public AABB m_20191_() {
        Vec3 p = position;
        return new AABB(p.f_82479_ - 0.3, p.f_82480_, p.f_82481_ - 0.3, p.f_82479_ + 0.3, p.f_82480_ + m_20206_(), p.f_82481_ + 0.3);
    }
    public Vec3 m_146892_() { return position.m_82520_(0, 1.62, 0); }
    /**
     * The partialTicks argument is ignored, so every value gives the same point; the game blends
     * the previous and current positions by it.
     */
    public Vec3 m_20299_(float partialTicks) { return m_146892_(); }
    /**
     * A fixed direction here, whatever the entity faces; the game computes it from the entity's
     * rotation.
     */
    public Vec3 m_20154_() { return new Vec3(0, 0, 1); }
    public Entity m_20202_() { return vehicle; }
    public boolean m_20096_() { return onGround; }
    public boolean m_20069_() { return inWater; }
    public boolean m_6069_() { return swimming; }
    public boolean m_20145_() { return invisible; }
    public boolean m_146886_() { return false; }
    public boolean m_7307_(Entity other) { return false; }
    public boolean m_21023_(MobEffect effect) { return effects.contains(effect); }
    public boolean m_21255_() { return fallFlying; }
}
