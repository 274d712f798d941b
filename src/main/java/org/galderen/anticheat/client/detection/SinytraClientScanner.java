/*
 * Builds a client-side Report of which installed mods look like Fabric mods running through a
 * connector layer. buildReport reads the Forge mod list twice. The first pass lowercases every mod
 * ID and looks for a presence ID. The second pass opens each remaining mod's jar and tests it for
 * a fabric.mod.json entry. Each such mod lands in exactly one of three sets, chosen by the
 * blacklist and allowed-list lookups.
 */
package org.galderen.anticheat.client.detection;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarFile;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.galderen.anticheat.server.detection.sinytra.SinytraDetectorAllowedList;
import org.galderen.anticheat.server.detection.sinytra.SinytraDetectorBlacklist;

public final class SinytraClientScanner {
    /**
     * Every mod ID is lowercased with Locale.ROOT before lookup, so these lowercase entries also
     * match mixed-case IDs.
     */
    private static final Set<String> PRESENCE_IDS = Set.of("connectormod", "connector");
    private static final Set<String> FOOTPRINT_IDS = Set.of("fabric_api", "qfapi", "quilted_fabric_api", "pollen", "qsl");

    /**
     * Filled only by buildReport; when present is false, every set stays empty.
     */
    public static final class Report {
        public boolean present;
        public Set<String> connectorFootprint = new HashSet<>();
        public Set<String> allowedPresent = new HashSet<>();
        public Set<String> nonAllowed = new HashSet<>();
        public Set<String> blacklisted = new HashSet<>();
    }

    public static Report buildReport() {
        Report r = new Report();
        Set<String> lowerAllMods = new HashSet<>();
        ModList.get().getMods().forEach(m -> { if (m.getModId() != null) lowerAllMods.add(m.getModId().toLowerCase(Locale.ROOT)); });
        for (String id : lowerAllMods) if (PRESENCE_IDS.contains(id)) { r.present = true; r.connectorFootprint.add(id); }
        // Without a presence ID the scan stops here, so jars are only opened when the connector is
        // installed.
        if (!r.present) return r;
        for (String id : lowerAllMods) if (FOOTPRINT_IDS.contains(id)) r.connectorFootprint.add(id);
        for (IModInfo modInfo : ModList.get().getMods()) {
            // Any failure for one mod, such as an unreadable jar, drops just that mod and the loop
            // goes on.
            try {
                String modId = modInfo.getModId();
                if (modId == null) continue;
                String id = modId.toLowerCase(Locale.ROOT);
                // Connector and footprint mods are already recorded and are not classified, nor
                // are the game, the loader and this mod.
                if (PRESENCE_IDS.contains(id) || FOOTPRINT_IDS.contains(id)) continue;
                if (id.equals("forge") || id.equals("minecraft") || id.equals("admanticheat")) continue;
                URI uri = modInfo.getOwningFile().getFile().getFilePath().toUri();
                // Only mods backed by a local .jar file can be opened; other URI schemes,
                // directories and other files are skipped.
                if (!"file".equalsIgnoreCase(uri.getScheme())) continue;
                File f = new File(uri);
                if (!f.isFile() || !f.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                boolean isFabric = false;
                try (JarFile jf = new JarFile(f)) {
                    isFabric = jf.getEntry("fabric.mod.json") != null;
                }
                if (!isFabric) continue;
                // The blacklist is checked first, so an ID on both lists counts as blacklisted.
                if (SinytraDetectorBlacklist.isBlacklisted(id)) r.blacklisted.add(id);
                else if (SinytraDetectorAllowedList.isAllowed(id)) r.allowedPresent.add(id);
                else r.nonAllowed.add(id);
            } catch (Throwable ignored) {
            }
        }
        return r;
    }
}
