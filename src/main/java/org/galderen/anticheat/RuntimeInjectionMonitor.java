/*
 * Records a baseline of loaded class names, mod ids and resource pack filenames, kept in static
 * sets shared by every instance and caller. The constructor stores the logger and forces DISABLED
 * on a LAN server. captureInitialState then clears and refills all three sets from the live class
 * list and an IdManager.IdList, and marks captured. Private helpers read the current mods and
 * selected packs by reflection, and schedule a warning screen.
 */
package org.galderen.anticheat;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModList;

import org.galderen.anticheat.client.AnticheatWarningScreen;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.core.utils.IdManager;
import org.slf4j.Logger;

public class RuntimeInjectionMonitor {
    /**
     * Starts true, so captureInitialState returns early until other code sets it false; the
     * constructor only ever sets it true.
     */
    public static boolean DISABLED = true;
    public static boolean DEBUG = false;
    public static final Set<String> initialClassNames = new HashSet<>();
    public static final Set<String> initialModIds = new HashSet<>();
    public static final Set<String> initialResourcePacks = new HashSet<>();
    /**
     * Set true only after all three sets are refilled; nothing here resets it.
     */
    public static boolean captured = false;
    /**
     * Assigned by the constructor, so static methods check it for null in case they run before any
     * instance exists.
     */
    public static Logger LOGGER;

    public RuntimeInjectionMonitor(Logger logger) {
        LOGGER = logger;
        if (ADMEnvironment.isLANServer()) {
            DISABLED = true;
            LOGGER.info("[Anticheat] [Injection] Server is in LAN/local mode. Runtime injection monitoring disabled.");
        }
    }

    public static void captureInitialState(IdManager.IdList idList) {
        // LAN mode is checked again so the skip holds even if DISABLED was set false after
        // construction.
        if (DISABLED || ADMEnvironment.isLANServer()) {
            if (LOGGER != null) LOGGER.debug("[Anticheat] [Injection] Runtime injection monitoring is disabled or in LAN mode. Skipping initialization.");
            return;
        }

        // Each set is cleared before refilling, so repeated calls replace the baseline rather than
        // add to it.
        initialClassNames.clear();
        for (Class<?> c : getAllLoadedClasses()) {
            initialClassNames.add(c.getName());
        }

        initialModIds.clear();
        if (idList != null && idList.modIds != null) {
            for (IdManager.ModIdEntry entry : idList.modIds) {
                // Lowercased with Locale.ROOT, so "MyMod" and "mymod" become one entry whatever
                // the default locale; entries with a null id are skipped.
                if (entry.id != null) initialModIds.add(entry.id.toLowerCase(Locale.ROOT));
            }
        }

        initialResourcePacks.clear();
        if (idList != null && idList.resourcePackIds != null) {
            for (IdManager.ResourcePackIdEntry entry : idList.resourcePackIds) {
                // Filenames are stored as given, with no case folding or null check.
                initialResourcePacks.add(entry.filename);
            }
        }

        captured = true;
        if (LOGGER != null) LOGGER.info("[Anticheat] [Monitor] Captured initial class/mod/resource pack state for runtime injection detection");
    }

    /**
     * Schedules the warning screen through execute; only if that throws does it print to stderr
     * and call System.exit(0), and a failing exit is swallowed.
     */
    private static void showAndExit() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> mc.m_91152_(new AnticheatWarningScreen()));
        } catch (Throwable t) {
            System.err.println("[ADM Anticheat] You do know hacking isn't nice? Next time remember that.");
            try {
                System.exit(0);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Uses the Instrumentation list of all loaded classes when reachable; on null or any exception
     * it falls back to classes on current thread stacks, usually a much smaller set.
     */
    private static List<Class<?>> getAllLoadedClasses() {
        try {
            ManagementFactory.getPlatformMBeanServer();
            Instrumentation inst = getInstrumentation();
            if (inst != null) {
                return Arrays.asList(inst.getAllLoadedClasses());
            }
        } catch (Throwable ignored) {
        }
        // Fallback: collect the classes seen on the current stacks of all threads
        Set<Class<?>> classes = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement ste : t.getStackTrace()) {
                try {
                    // One-argument Class.forName resolves through this class's loader and may
                    // initialize the class; names it cannot load are skipped.
                    classes.add(Class.forName(ste.getClassName()));
                } catch (Throwable ignored) {
                }
            }
        }
        // The HashSet keeps one entry per class even when it appears in many frames or threads.
        return new ArrayList<>(classes);
    }

    private static Instrumentation getInstrumentation() {
        try {
            // Reads the static field reflectively; when the class is absent or access is refused,
            // null is returned and the caller falls back.
            Class<?> agentClass = Class.forName("sun.instrument.InstrumentationImpl");
            Field f = agentClass.getDeclaredField("theInstrumentation");
            f.setAccessible(true);
            return (Instrumentation) f.get(null);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Looks up getMods and getModId by name; any failure returns the ids gathered so far, possibly
     * none, and ids are not lowercased.
     */
    private static Set<String> getCurrentModIds() {
        Set<String> mods = new HashSet<>();
        try {
            Object modList = ModList.get();
            Method m = modList.getClass().getMethod("getMods");
            List<?> modInfos = (List<?>) m.invoke(modList);
            for (Object modInfo : modInfos) {
                Method getModId = modInfo.getClass().getMethod("getModId");
                String id = (String) getModId.invoke(modInfo);
                mods.add(id);
            }
        } catch (Throwable ignored) {
        }
        return mods;
    }

    /**
     * Walks getResourcePackRepository then getSelectedIds by name, keeping each id's toString; any
     * failure yields a partial or empty set.
     */
    private static Set<String> getCurrentResourcePacks() {
        Set<String> packs = new HashSet<>();
        try {
            Object mc = Minecraft.m_91087_();
            Object repo = mc.getClass().getMethod("getResourcePackRepository").invoke(mc);
            Method m = repo.getClass().getMethod("getSelectedIds");
            Collection<?> ids = (Collection<?>) m.invoke(repo);
            for (Object id : ids) {
                packs.add(id.toString());
            }
        } catch (Throwable ignored) {
        }
        return packs;
    }

}
