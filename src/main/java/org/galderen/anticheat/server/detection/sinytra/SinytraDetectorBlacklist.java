/*
 * Fixed set of lowercase mod IDs, built once in the static initializer and exposed read-only.
 * isBlacklisted returns false for null and otherwise lowercases with Locale.ROOT and checks for an
 * exact match, so an ID is caught only when it equals an entry exactly.
 */
package org.galderen.anticheat.server.detection.sinytra;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Blacklist of known Fabric cheat mods that are commonly used with Sinytra Connector.
 */
public final class SinytraDetectorBlacklist {

    private static final Set<String> BLACKLIST;

    static {
        Set<String> blocked = new HashSet<>();

        // Spelling variants such as "kami-blue" and "kamiblue" are listed separately because there
        // is no partial or normalised matching.
        blocked.addAll(Arrays.asList(
            "meteor-client", "meteorclient", "meteor", "aristois", "wurst",
            "bleachhack", "future", "futureclient", "inertia", "sigma",
            "lambda", "lambda-client", "liquidbounce", "liquidbounceplus",
            "hephaestus", "impact", "kami", "kami-blue", "kamiblue",
            "sigma-client", "velocity", "thunderhack", "thunderhackrecode",
            "rusherhack", "seppuku", "horion", "atom", "atom-client"
        ));

        blocked.addAll(Arrays.asList(
            "phenix", "photon", "earthhack", "gamesense", "salhack",
            "sigma5", "ember", "konas"
        ));

        BLACKLIST = Collections.unmodifiableSet(blocked);
    }

    public static boolean isBlacklisted(String modId) {
        if (modId == null) return false;
        String m = modId.toLowerCase(Locale.ROOT);
        return BLACKLIST.contains(m);
    }

    public static Set<String> getAll() {
        return BLACKLIST;
    }
}
