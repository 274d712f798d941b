// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35935_;
    public boolean f_35937_;
}
