// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }
    public Path get() { return Paths.get(relative).toAbsolutePath(); }
}
