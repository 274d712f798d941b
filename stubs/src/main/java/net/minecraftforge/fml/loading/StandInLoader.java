// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.forgespi.language.IModInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Does the loader's part: lists the mods (those on the class path and each jar in mods/),
 * constructs each @Mod class, registers the @Mod.EventBusSubscriber classes for this side and
 * posts the setup events on the mod bus.
 */
public class StandInLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");

    public static void load(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        Map<String, IModInfo> mods = new LinkedHashMap<>();
        List<Path> codeSources = new ArrayList<>();
        for (URL url : Collections.list(StandInLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            Path source = sourceOf(url);
            codeSources.add(source);
            for (IModInfo m : Files.isDirectory(source) ? ModList.readDir(source) : ModList.readJar(source)) mods.putIfAbsent(m.getModId(), m);
        }
        List<Path> jars = new ArrayList<>();
        Path modsDir = FMLPaths.MODSDIR.get();
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> s = Files.list(modsDir)) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
        }
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) {
            List<IModInfo> found = ModList.readJar(jar);
            boolean fresh = false;
            for (IModInfo m : found) fresh |= mods.putIfAbsent(m.getModId(), m) == null;
            if (fresh) { codeSources.add(jar); urls.add(jar.toUri().toURL()); }
        }
        ModList.set(new ArrayList<>(mods.values()));
        LOGGER.info("Found {} mods: {}", mods.size(), mods.keySet());

        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), StandInLoader.class.getClassLoader());
        // One bus serves every mod here, whereas Forge gives each mod container its own mod event
        // bus.
        EventBus modBus = new EventBus();
        List<Class<?>> classes = new ArrayList<>();
        for (Path source : codeSources) {
            for (String name : classNames(source)) {
                try {
                    // Every class is loaded, uninitialized, to read its annotations; Forge scans
                    // the class files for annotations without loading them.
                    classes.add(Class.forName(name, false, loader));
                } catch (LinkageError | ClassNotFoundException e) {
                    LOGGER.debug("Skipped {}: {}", name, e.toString());
                }
            }
        }
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                LOGGER.info("Constructing mod {}", c.getAnnotation(Mod.class).value());
                c.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBus));
            }
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            // Only the side is checked; Forge also requires the annotation's modid to name the mod
            // being loaded.
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        // Forge also posts FMLDedicatedServerSetupEvent on a server and its inter-mod message
        // events before load complete, dispatching these per mod in parallel; none of that happens
        // here.
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());
        modBus.post(new FMLLoadCompleteEvent());
    }

    private static Path sourceOf(URL url) throws IOException, URISyntaxException {
        String s = url.toString();
        if (s.startsWith("jar:")) return Paths.get(new URL(s.substring(4, s.indexOf("!/"))).toURI());
        return Paths.get(url.toURI()).getParent().getParent();
    }

    private static List<String> classNames(Path source) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(source)) {
            try (Stream<Path> s = Files.walk(source)) {
                s.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(toName(source.relativize(p).toString().replace('\\', '/'))));
            }
        } else {
            try (ZipFile zip = new ZipFile(source.toFile())) {
                zip.stream().filter(e -> e.getName().endsWith(".class")).forEach(e -> names.add(toName(e.getName())));
            }
        }
        names.remove("module-info");
        return names;
    }

    private static String toName(String path) { return path.substring(0, path.length() - 6).replace('/', '.'); }
}
