// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19591_ = new MobEffect("slow_falling");
    public static final MobEffect f_19593_ = new MobEffect("dolphins_grace");
    public static final MobEffect f_19603_ = new MobEffect("jump_boost");
    public static final MobEffect f_19611_ = new MobEffect("night_vision");
    public static final MobEffect f_19620_ = new MobEffect("levitation");
}
