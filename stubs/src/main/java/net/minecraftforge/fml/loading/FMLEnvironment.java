// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the stand-in host before the mod loads. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
