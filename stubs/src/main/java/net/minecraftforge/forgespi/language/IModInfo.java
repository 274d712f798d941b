// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** The version; only its toString is used. */
    Object getVersion();

    IModFileInfo getOwningFile();
}
