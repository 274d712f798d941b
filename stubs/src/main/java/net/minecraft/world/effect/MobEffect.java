// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;

    MobEffect(String id) { this.id = id; }
    @Override public String toString() { return id; }
}
