/*
 * Fixed set of lowercase mod IDs, built once in the static initializer from four groups and
 * exposed only read-only. isAllowed lowercases its argument with Locale.ROOT and checks for an
 * exact match, returning false for null. SinytraDetector asks it only about IDs that are neither
 * presence nor footprint IDs.
 */
package org.galderen.anticheat.server.detection.sinytra;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Allowlist of Fabric mods that are safe to use with Sinytra Connector.
 * These are common performance, utility, and quality of life mods.
 */
public final class SinytraDetectorAllowedList {

    private static final Set<String> ALLOWED;

    static {
        Set<String> allowed = new HashSet<>();

        // This group repeats the footprint IDs, but detect skips those before calling isAllowed,
        // so their listing here does not change its result.
        allowed.addAll(Arrays.asList(
            "fabric_api", "qfapi", "quilted_fabric_api", "pollen", "qsl",
            "architectury_api", "cloth-config", "yacl", "fabric-language-kotlin",
            "fabric-language-scala", "balm", "owo-lib", "owo"
        ));

        allowed.addAll(Arrays.asList(
            "lazydfu", "memoryleakfix", "ferritecore", "krypton", "dynamicfps",
            "starlight", "lithium", "modernfix", "ksyxis", "c2me", "sodium",
            "indium", "sodium-extra", "reeses_sodium_options", "entityculling",
            "moreculling", "immediatelyfast", "fastquit", "exordium"
        ));

        allowed.addAll(Arrays.asList(
            "iris", "lambdynamiclights", "enhancedblockentities", "entity_texture_features",
            "entity_model_features", "continuity", "citresewn", "animatica",
            "fabricskyboxes", "cull-less-leaves", "betterbeds", "visuality"
        ));

        // Matching is exact with no hyphen or underscore normalisation, which is why
        // "nochatreports" and "no-chat-reports" are separate entries.
        allowed.addAll(Arrays.asList(
            "modmenu", "screenshot_viewer", "controlling", "tooltipfix",
            "appleskin", "betterf3", "okzoomer", "notenoughanimations",
            "chat_heads", "nochatreports", "no-chat-reports", "lambdabettergrass",
            "puzzle", "rrls"
        ));

        ALLOWED = Collections.unmodifiableSet(allowed);
    }

    public static boolean isAllowed(String modId) {
        if (modId == null) return false;
        String m = modId.toLowerCase(Locale.ROOT);
        return ALLOWED.contains(m);
    }

    /**
     * Returns the unmodifiable set itself, so callers can read it but not add to it.
     */
    public static Set<String> getAll() {
        return ALLOWED;
    }
}
