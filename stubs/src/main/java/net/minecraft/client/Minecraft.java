// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * The stand-in client: options.txt, resource packs, a connection by name, and console lines as the
 * player's actions (see the README).
 */
public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;
    public final Options f_91066_;
    public volatile LocalPlayer f_91074_;
    public volatile Level f_91073_;
    private volatile ClientPacketListener listener;
    private final PackRepository packs;
    private final ResourceManager resources = new ResourceManager();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private Screen screen;

    public Minecraft() throws IOException {
        instance = this;
        f_91066_ = new Options(Paths.get("options.txt"));
        packs = new PackRepository(f_91066_.f_92117_);
    }

    public static Minecraft m_91087_() { return instance; }
    public ClientPacketListener m_91403_() { return listener; }
    public ClientPacketListener getConnection() { return listener; }
    public PackRepository m_91099_() { return packs; }
    public PackRepository getResourcePackRepository() { return packs; }
    public ResourceManager m_91098_() { return resources; }
    public boolean m_91090_() { return false; }
    public MinecraftServer m_91092_() { return null; }
    public void m_91152_(Screen screen) { this.screen = screen; if (screen != null) { screen.init(); MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(screen)); } }
    public void m_91395_() { running = false; }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public void connect(String host, int port, String name) throws IOException {
        Connection c = new Connection(new Socket(InetAddress.getByName(host), port));
        // The profile gets the offline-mode UUID derived from the name, whereas the real client
        // uses the profile of its signed-in account.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        c.listen("Netty Client IO", (kind, in) -> {
            try {
                switch (kind) {
                    case "login" -> {
                        String refused = NetworkRegistry.refusedChannel(in, false);
                        // A refused channel is only printed as a disconnect line before the socket
                        // closes, with no disconnect screen as in the real client.
                        if (refused != null) { System.out.println("Disconnected: server channel " + refused + " refused"); c.close(); return; }
                        NetworkRegistry.toServer = c;
                        execute(() -> {
                            f_91073_ = new Level(true, java.util.List::of);
                            f_91074_ = new LocalPlayer(f_91073_, profile);
                            listener = new ClientPacketListener(c);
                            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
                        });
                        System.out.println("Connected to " + host + ":" + port + " as " + name);
                    }
                    case "payload" -> NetworkRegistry.dispatch(in, NetworkDirection.PLAY_TO_CLIENT, null, this);
                    // Chat and disconnect text go to standard output with the section-sign
                    // formatting codes stripped, instead of being drawn on screen.
                    case "message" -> System.out.println("[CHAT] " + in.readUTF().replaceAll("\u00a7.", ""));
                    case "disconnect" -> System.out.println("Disconnected: " + in.readUTF().replaceAll("\u00a7.", ""));
                    default -> { }
                }
            } catch (IOException e) {
                c.close();
            }
        }, () -> execute(() -> {
            if (listener != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            listener = null;
            f_91074_ = null;
            f_91073_ = null;
            NetworkRegistry.toServer = null;
            System.out.println("Connection closed");
            running = false;
        }));
        c.send("hello", o -> {
            o.writeUTF(name);
            NetworkRegistry.writeVersions(o);
        });
    }

    /** A player's action typed on the console. */
    public void act(String line) throws InterruptedException {
        Connection c = NetworkRegistry.toServer;
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case ".quit" -> { if (c != null) c.close(); running = false; }
            case ".gamma" -> f_91066_.m_231927_().m_231514_(Double.parseDouble(a[1]));
            case ".packs" -> packs.setSelected(a.length > 1 ? Arrays.asList(a[1].split(",")) : java.util.List.of());
            case ".multiplayer" -> m_91152_(new JoinMultiplayerScreen());
            case ".move" -> {
                double[] v = new double[6];
                for (int i = 0; i < 6; i++) v[i] = Double.parseDouble(a[i + 1]);
                boolean ground = a.length > 7 && Boolean.parseBoolean(a[7]), flying = a.length > 8 && Boolean.parseBoolean(a[8]);
                if (c != null) c.send("move", o -> { for (double d : v) o.writeDouble(d); o.writeBoolean(ground); o.writeBoolean(flying); });
            }
            case ".attack" -> {
                int times = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                for (int i = 0; i < times && c != null; i++) { c.send("attack", o -> o.writeUTF(a[1])); Thread.sleep(50); }
            }
            case ".interact" -> { if (c != null) c.send("interact", o -> {}); }
            case ".slot" -> { if (c != null) c.send("slot", o -> {
                o.writeInt(Integer.parseInt(a[1])); o.writeUTF(a[2]); o.writeInt(Integer.parseInt(a[3])); o.writeInt(Integer.parseInt(a[4]));
                o.writeInt(a.length > 6 ? Integer.parseInt(a[5]) : 0); o.writeInt(a.length > 6 ? Integer.parseInt(a[6]) : 0); o.writeUTF(a.length > 7 ? a[7] : "");
            }); }
            default -> {
                if (c == null) return;
                if (line.startsWith("/")) c.send("command", o -> o.writeUTF(line.substring(1)));
                else c.send("chat", o -> o.writeUTF(line));
            }
        }
    }

    public void run() {
        while (running) {
            long next = System.currentTimeMillis() + 50;
            for (Runnable r; (r = tasks.poll()) != null; ) r.run();
            // The start and end tick events are posted back to back with no game tick between
            // them, unlike the real client.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            long sleep = next - System.currentTimeMillis();
            if (sleep > 0) try { Thread.sleep(sleep); } catch (InterruptedException e) { break; }
        }
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Arguments: player name, then host:port (default localhost:25565). */
    public static void main(String[] args) throws Exception {
        Minecraft mc = new Minecraft();
        StandInLoader.load(Dist.CLIENT);
        String[] address = (args.length > 1 ? args[1] : "localhost:25565").split(":");
        mc.connect(address[0], Integer.parseInt(address[1]), args.length > 0 ? args[0] : "Player");
        Thread console = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) if (!line.isBlank()) mc.act(line);
            } catch (IOException | InterruptedException e) {
                LOGGER.warn("Console closed: {}", e.toString());
            }
        }, "Client console");
        console.setDaemon(true);
        console.start();
        mc.run();
        System.exit(0);
    }
}
