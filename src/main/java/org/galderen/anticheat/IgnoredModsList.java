/*
 * Decides which mod ids are skipped by lowercasing each id and checking it against two static
 * sets. One is a fixed built-in set; the other is a configurable set filled from config or by
 * callers. shouldIgnore and getIgnoredMods read skipHardcodedIgnoredMods from anticheatmod.config
 * on every call, so the built-in set counts only while that flag is true or no config is loaded.
 * reloadFromConfig replaces the configurable set, which drops entries added earlier by addMods or
 * addIgnoredMod.
 */
package org.galderen.anticheat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.galderen.anticheat.core.config.ConfigManager;

public class IgnoredModsList {

    /**
     * Entries are stored in lowercase, to match the lowercased ids that are compared against them.
     */
    private static final Set<String> HARDCODED_IGNORED_MODS = new HashSet<>();

    static {

        HARDCODED_IGNORED_MODS.add("minecraft");
        HARDCODED_IGNORED_MODS.add("forge");
        HARDCODED_IGNORED_MODS.add("admanticheat");

        HARDCODED_IGNORED_MODS.addAll(Arrays.asList(
            "essential",
            "essentials",
            "essentialsx",
            "essentialsx-core",
            "essentials-core"
        ));

        HARDCODED_IGNORED_MODS.add("ferritecore");
        HARDCODED_IGNORED_MODS.add("smoothboot");

        HARDCODED_IGNORED_MODS.add("entityculling");

        HARDCODED_IGNORED_MODS.add("radon");

        HARDCODED_IGNORED_MODS.add("spark");

    }

    private static final Set<String> IGNORED_MODS = new HashSet<>();

    static {

    // These defaults last only until the first reloadFromConfig, which clears the set.
    addMods("examplemod", "anothermod");

    }

    public static void reloadFromConfig(ConfigManager.Config config) {
        IGNORED_MODS.clear();
        // A null config or a null id list leaves the set empty rather than restoring the defaults.
        if (config == null || config.ignoredModIds == null) return;
        for (String mod : config.ignoredModIds) {
            if (mod == null) continue;
            IGNORED_MODS.add(mod.toLowerCase(Locale.ROOT));
        }
    }

    private static void addMods(String... mods) {
        for (String mod : mods) {
            IGNORED_MODS.add(mod.toLowerCase(Locale.ROOT));
        }
    }

    public static boolean shouldIgnore(String modId) {
        if (modId == null) return false;
        String id = modId.toLowerCase(Locale.ROOT);

        // When enabled (the default), the hardcoded list is applied as well
        boolean skipHardcoded = true;
        // Any Throwable while reading the config keeps the default of true.
        try {
            ConfigManager.Config c = anticheatmod.config;
            if (c != null) {
                skipHardcoded = c.skipHardcodedIgnoredMods;
            }
        } catch (Throwable ignored) {
        }

        if (skipHardcoded && HARDCODED_IGNORED_MODS.contains(id)) {
            return true;
        }
        return IGNORED_MODS.contains(id);
    }

    public static Set<String> getIgnoredMods() {
        // Returns a fresh copy, so a caller that changes it does not alter either set.
        Set<String> all = new HashSet<>(IGNORED_MODS);
        boolean skipHardcoded = true;
        try {
            ConfigManager.Config c = anticheatmod.config;
            if (c != null) {
                skipHardcoded = c.skipHardcodedIgnoredMods;
            }
        } catch (Throwable ignored) {
        }
        if (skipHardcoded) {
            all.addAll(HARDCODED_IGNORED_MODS);
        }
        return all;
    }

    public static void addIgnoredMod(String modId) {
        if (modId != null) {
            IGNORED_MODS.add(modId.toLowerCase(Locale.ROOT));
        }
    }
}
