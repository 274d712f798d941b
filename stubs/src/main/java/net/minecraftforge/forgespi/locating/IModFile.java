// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();

    Path findResource(String... path);
}
