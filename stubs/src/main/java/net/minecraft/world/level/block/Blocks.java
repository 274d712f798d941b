// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new Block("air", false);
    public static final Block f_50069_ = new Block("stone", true);
    public static final Block f_50155_ = new Block("ladder", false);
    public static final Block f_50191_ = new Block("vine", false);
    public static final Block f_50616_ = new Block("scaffolding", false);
    public static final Block f_50033_ = new Block("cobweb", false);
}
