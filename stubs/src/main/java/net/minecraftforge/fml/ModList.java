// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/** The loaded mods, each read from its META-INF/mods.toml, with the file it came from. */
public class ModList {
    private static ModList INSTANCE = new ModList(List.of());
    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) { this.mods = mods; }

    public static ModList get() { return INSTANCE; }
    public List<IModInfo> getMods() { return mods; }

    public static void set(List<IModInfo> mods) { INSTANCE = new ModList(new ArrayList<>(mods)); }

    record ModFile(Path path) implements IModFile, IModFileInfo {
        @Override public IModFile getFile() { return this; }
        @Override public Path getFilePath() { return path; }
        /**
         * Resolves the parts against the file's own path, so for a jar the result lies beside the
         * archive rather than inside it as in Forge.
         */
        @Override public Path findResource(String... parts) { return path.resolve(String.join("/", parts)); }
    }

    record ModInfo(String modId, String version, ModFile file) implements IModInfo {
        @Override public String getModId() { return modId; }
        @Override public Object getVersion() { return version; }
        @Override public IModFileInfo getOwningFile() { return file; }
    }

    /** Reads the mods a mods.toml declares (modId and version of each [[mods]] entry). */
    public static List<IModInfo> read(String toml, Path file) {
        List<IModInfo> out = new ArrayList<>();
        for (String section : toml.split("\\[\\[mods\\]\\]")) {
            Matcher id = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(section);
            if (!id.find()) continue;
            Matcher v = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"").matcher(section);
            // The version is kept as written, without the ${file.jarVersion} substitution Forge
            // applies.
            out.add(new ModInfo(id.group(1), v.find() ? v.group(1) : "0.0NONE", new ModFile(file)));
        }
        return out;
    }

    public static List<IModInfo> readJar(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("META-INF/mods.toml");
            if (entry == null) return List.of();
            try (InputStream in = zip.getInputStream(entry)) {
                return read(new String(in.readAllBytes(), StandardCharsets.UTF_8), jar);
            }
        }
    }

    public static List<IModInfo> readDir(Path dir) throws IOException {
        return read(Files.readString(dir.resolve("META-INF/mods.toml")), dir);
    }
}
