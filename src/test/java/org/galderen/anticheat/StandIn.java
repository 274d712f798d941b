package org.galderen.anticheat;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.StandInLoader;

/**
 * Test host: the stand-in server in this JVM (the working folder is the server's), clients as
 * their own processes in their own folders, and a webhook listener on 127.0.0.1.
 */
public final class StandIn {
    /** A loopback address other than 127.0.0.1, which clients would take for a LAN world. */
    static final String SERVER_IP = "127.0.0.2";
    public static MinecraftServer server;
    /** Every line the server side printed or logged. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();
    /** The JSON bodies the webhook listener received. */
    public static final List<String> HOOKS = new CopyOnWriteArrayList<>();
    private static HttpServer hooks;

    private StandIn() {}

    /** Webhook URL on a listener in this JVM. */
    public static String hookUrl() throws IOException {
        if (hooks == null) {
            hooks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            hooks.createContext("/", ex -> {
                HOOKS.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                ex.sendResponseHeaders(204, -1);
                ex.close();
            });
            hooks.start();
        }
        return "http://127.0.0.1:" + hooks.getAddress().getPort() + "/hook";
    }

    /**
     * Starts the server in an emptied working folder. mainConfig and webhooks are JSON objects
     * written as the admin's config files before the mod loads (null for none).
     */
    public static void startServer(String mainConfig, String webhooks) throws Exception {
        prepare();
        Files.writeString(Paths.get("server.properties"), "server-ip=" + SERVER_IP + "\nserver-port=0\n");
        Path dir = Files.createDirectories(Paths.get("config/admanticheat"));
        if (mainConfig != null) Files.writeString(dir.resolve("admanticheat_config.json"), mainConfig);
        if (webhooks != null) Files.writeString(dir.resolve("admanticheat_webhooks.json"), webhooks);
        StandInLoader.load(Dist.DEDICATED_SERVER);
        server = new MinecraftServer();
        server.start();
        Thread t = new Thread(server::run, "Server thread");
        t.setDaemon(true);
        t.start();
    }

    /** Empties the working folder's config/ and clients/ and starts capturing what is printed. */
    public static void prepare() throws IOException {
        clean(Paths.get("config"));
        clean(Paths.get("clients"));
        tee();
    }

    /** Runs a console command on the server thread; returns what was logged meanwhile. */
    public static String console(String command) throws InterruptedException {
        int from = LOG.size();
        String marker = "done " + System.nanoTime();
        server.execute(() -> { server.runConsole(command); System.out.println(marker); });
        awaitLog(marker, from);
        return String.join("\n", LOG.subList(from, LOG.size()));
    }

    public static void awaitLog(String text) throws InterruptedException {
        awaitLog(text, 0);
    }

    public static void awaitLog(String text, int from) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String l : LOG.subList(Math.min(from, LOG.size()), LOG.size())) if (l.contains(text)) return;
            Thread.sleep(50);
        }
        fail("server never logged: " + text);
    }

    public static long count(String text) {
        return LOG.stream().filter(l -> l.contains(text)).count();
    }

    /** Writes the server's ID file with the mod's own generator (the same mods as a plain client). */
    public static void writeServerIdFile() {
        org.galderen.anticheat.core.utils.IdManager ids = new org.galderen.anticheat.core.utils.IdManager(anticheatmod.LOGGER);
        ids.saveIdList(ids.generateClientIdList());
    }

    /** A jar that declares one mod, with a fabric.mod.json when fabric is set. */
    public static void modJar(Path jar, String modId, boolean fabric) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/mods.toml"));
            out.write(("modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + modId + "\"\nversion=\"1.0\"\n").getBytes(StandardCharsets.UTF_8));
            if (fabric) {
                out.putNextEntry(new JarEntry("fabric.mod.json"));
                out.write(("{\"id\":\"" + modId + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A client process in its own folder under clients/NAME, connected to the server. */
    public static Client client(String name) throws IOException {
        return new Client(name, Files.createDirectories(Paths.get("clients", name)));
    }

    private static void clean(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private static void tee() {
        System.setOut(new PrintStream(new Tee(System.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(System.err), true, StandardCharsets.UTF_8));
    }

    private static final class Tee extends OutputStream {
        private final PrintStream inner;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Tee(PrintStream inner) { this.inner = inner; }

        @Override
        public synchronized void write(int b) {
            inner.write(b);
            if (b == '\n') { LOG.add(line.toString(StandardCharsets.UTF_8)); line.reset(); } else line.write(b);
        }
    }

    public static final class Client implements AutoCloseable {
        public final Path dir;
        public final List<String> out = new CopyOnWriteArrayList<>();
        private final String name;
        private Process process;
        private PrintWriter in;

        Client(String name, Path dir) {
            this.name = name;
            this.dir = dir;
        }

        /** Starts the client; returns once it is connected. */
        public Client join() throws Exception {
            out.clear();
            ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "net.minecraft.client.Minecraft", name, SERVER_IP + ":" + server.getPort());
            process = pb.directory(dir.toFile()).redirectErrorStream(true).start();
            in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread t = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) out.add(l);
                } catch (IOException ignored) {}
            });
            t.setDaemon(true);
            t.start();
            await("Connected to");
            return this;
        }

        public void send(String line) { in.println(line); }

        public String await(String text) throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                for (String l : out) if (l.contains(text)) return l;
                Thread.sleep(50);
            }
            fail(name + " never printed: " + text + "\n" + String.join("\n", out));
            return null;
        }

        /** Waits for the server to disconnect this client; returns the reason line. */
        public String kicked() throws InterruptedException {
            String reason = await("Disconnected:");
            Thread.sleep(100);
            return reason + "\n" + String.join("\n", out.subList(out.indexOf(reason), out.size()));
        }

        public boolean connected() { return process.isAlive() && out.stream().noneMatch(l -> l.contains("Disconnected:")); }

        @Override
        public void close() throws Exception {
            if (process != null && process.isAlive()) {
                send(".quit");
                if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
            }
        }
    }
}
