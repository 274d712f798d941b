// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * The stand-in dedicated server: reads server.properties and ops.json, listens on loopback,
 * ticks 20 times a second and turns what clients send into the game's events.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final Properties properties = new Properties();
    private final Map<String, Integer> ops = new HashMap<>();
    private final PlayerList playerList;
    private final Level level;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerSocket socket;
    private volatile boolean running = true;

    public MinecraftServer() throws IOException {
        Path props = Paths.get("server.properties");
        if (Files.exists(props)) try (Reader r = Files.newBufferedReader(props)) { properties.load(r); }
        Path opsFile = Paths.get("ops.json");
        if (Files.exists(opsFile)) {
            JsonArray arr = JsonParser.parseString(Files.readString(opsFile)).getAsJsonArray();
            for (JsonElement e : arr) ops.put(e.getAsJsonObject().get("name").getAsString().toLowerCase(), e.getAsJsonObject().get("level").getAsInt());
        }
        playerList = new PlayerList(Integer.parseInt(properties.getProperty("max-players", "20")));
        level = new Level(false, playerList::m_11314_);
    }

    public Logger getLogger() { return LOGGER; }
    public PlayerList m_6846_() { return playerList; }
    public Level m_129783_() { return level; }
    public boolean m_129792_() { return false; }
    public String m_130009_() { return properties.getProperty("server-ip", ""); }
    public int getPort() { return socket.getLocalPort(); }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Posts the start events and opens the port; run() then ticks until stopped. */
    public void start() throws IOException {
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        // Binds server-ip when it is set, as the game does, else loopback.
        String ip = m_130009_();
        // A blank server-ip gives loopback here, while the game then listens on every interface.
        InetAddress address = ip.isBlank() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(ip);
        socket = new ServerSocket(Integer.parseInt(properties.getProperty("server-port", "25565")), 50, address);
        LOGGER.info("Listening on {}:{}", address.getHostAddress(), getPort());
        Thread accept = new Thread(this::acceptLoop, "Server connections");
        accept.setDaemon(true);
        accept.start();
        LOGGER.info("Done! For help, type \"help\"");
    }

    public void run() {
        while (running) {
            long next = System.currentTimeMillis() + 50;
            tick();
            long sleep = next - System.currentTimeMillis();
            if (sleep > 0) try { Thread.sleep(sleep); } catch (InterruptedException e) { break; }
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        for (ServerPlayer p : playerList.m_11314_()) p.f_8906_.m_9942_(Component.m_237113_("Server closed"));
        try { socket.close(); } catch (IOException ignored) {}
        LOGGER.info("Stopped");
    }

    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        for (ServerPlayer p : playerList.m_11314_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            p.f_19797_++;
        }
    }

    public void halt() { running = false; }

    /** Runs a console line; prints the feedback. "stop" ends the server. */
    public void runConsole(String line) {
        // Here "stop" is caught before dispatch and only from the console; in the game it is a
        // registered command that any source of level 4 can run.
        if (line.trim().equals("stop")) { halt(); return; }
        runCommand(line, new CommandSourceStack(4, s -> System.out.println(s.replaceAll("\u00a7.", ""))));
    }

    private void runCommand(String line, CommandSourceStack source) {
        try {
            dispatcher.execute(line, source);
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    public void readConsole(InputStream in) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String l = line;
                    if (!l.isBlank()) execute(() -> runConsole(l));
                }
            } catch (IOException ignored) {}
        }, "Server console handler");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                Connection c = new Connection(s);
                ServerPlayer[] player = new ServerPlayer[1];
                c.listen("Netty Server IO", (kind, in) -> {
                    try {
                        if (kind.equals("hello")) player[0] = login(c, in);
                        else if (player[0] != null && kind.equals("payload")) {
                            // As in the game, work queued by a player's packets is dropped once that player is disconnected.
                            NetworkRegistry.dispatch(in, NetworkDirection.PLAY_TO_SERVER, player[0], r -> execute(() -> { if (c.m_129536_()) r.run(); }));
                        }
                        else if (player[0] != null) handleAction(player[0], kind, in);
                    } catch (IOException e) {
                        c.close();
                    }
                }, () -> execute(() -> { if (player[0] != null) playerList.remove(player[0]); }));
            } catch (IOException e) {
                return;
            }
        }
    }

    private ServerPlayer login(Connection c, DataInputStream in) throws IOException {
        String name = in.readUTF();
        String refused = NetworkRegistry.refusedChannel(in, true);
        if (refused != null) {
            c.m_129507_(Component.m_237113_("Incompatible client! Please use a matching version of mod channel " + refused));
            return null;
        }
        // Every client gets the offline UUID of its name, with no account check and no player
        // limit; the game verifies accounts when online-mode is on and refuses joins past
        // max-players.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(this, new GameProfile(id, name), c);
        c.send("login", NetworkRegistry::writeVersions);
        execute(() -> {
            LOGGER.info("{} joined the game", name);
            playerList.add(p);
        });
        return p;
    }

    private void handleAction(ServerPlayer p, String kind, DataInputStream in) throws IOException {
        switch (kind) {
            case "chat" -> { String msg = in.readUTF(); execute(() -> {
                LOGGER.info("<{}> {}", p.m_36316_().getName(), msg);
                // The event's result is not checked, so the line is broadcast even when a handler
                // cancels it; Forge drops a cancelled chat message.
                MinecraftForge.EVENT_BUS.post(new ServerChatEvent(p));
                for (ServerPlayer o : playerList.m_11314_()) o.m_213846_(Component.m_237113_("<" + p.m_36316_().getName() + "> " + msg));
            }); }
            case "command" -> { String cmd = in.readUTF(); execute(() -> {
                LOGGER.info("{} issued server command: /{}", p.m_36316_().getName(), cmd);
                runCommand(cmd, new CommandSourceStack(ops.getOrDefault(p.m_36316_().getName().toLowerCase(), 0), s -> p.m_213846_(Component.m_237113_(s))));
            }); }
            case "move" -> {
                Vec3 pos = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
                Vec3 vel = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
                boolean onGround = in.readBoolean(), flying = in.readBoolean();
                // Moves are taken as the client sends them; the game's server checks each move and
                // rejects ones that are too fast.
                execute(() -> { p.position = pos; p.deltaMovement = vel; p.onGround = onGround; p.m_150110_().f_35935_ = flying; });
            }
            case "attack" -> { String target = in.readUTF(); execute(() -> {
                Entity t = playerList.m_11255_(target);
                if (t != null) MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, t));
            }); }
            case "interact" -> execute(() -> MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p)));
            case "slot" -> {
                int slot = in.readInt(); String item = in.readUTF(); int count = in.readInt(), max = in.readInt(), damage = in.readInt(), maxDamage = in.readInt();
                String tag = in.readUTF();
                execute(() -> p.m_150109_().m_6836_(slot, new ItemStack(item, count, max, damage, maxDamage, tag.isEmpty() ? null : tag)));
            }
            default -> LOGGER.warn("Unknown action {} from {}", kind, p.m_36316_().getName());
        }
    }

    public static void main(String[] args) throws Exception {
        net.minecraftforge.fml.loading.StandInLoader.load(net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        server.start();
        server.readConsole(System.in);
        server.run();
        System.exit(0);
    }
}
