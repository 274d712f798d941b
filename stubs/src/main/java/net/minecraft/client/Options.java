// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** options.txt: gamma and the selected resource packs. */
public class Options {
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    public final List<String> f_92117_ = new ArrayList<>(List.of("vanilla"));

    public Options(Path file) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon), value = line.substring(colon + 1).trim();
            if (key.equals("gamma")) gamma.m_231514_(Double.parseDouble(value));
            if (key.equals("resourcePacks")) {
                f_92117_.clear();
                for (String s : value.replaceAll("[\\[\\]\"]", "").split(",")) if (!s.isBlank()) f_92117_.add(s.trim());
            }
        }
    }

    public OptionInstance<Double> m_231927_() { return gamma; }
}
