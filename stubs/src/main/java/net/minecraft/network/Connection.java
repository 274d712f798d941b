// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.function.BiConsumer;

/**
 * One end of a link between the stand-in client and server: frames of a kind name and a body,
 * each read on this connection's own thread, as netty would.
 */
public class Connection {
    public interface Body { void write(DataOutputStream out) throws IOException; }

    private final Socket socket;
    private final DataOutputStream out;
    private volatile boolean open = true;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public static byte[] body(Body body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void send(String kind, Body body) {
        byte[] data = body(body);
        synchronized (out) {
            if (!open) return;
            try {
                out.writeUTF(kind);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    /** Reads frames until the link closes, then runs onClose; frames that arrive after a kick are dropped. */
    public void listen(String threadName, BiConsumer<String, DataInputStream> handler, Runnable onClose) {
        Thread t = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    String kind = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (open) handler.accept(kind, new DataInputStream(new java.io.ByteArrayInputStream(data)));
                }
            } catch (EOFException | java.net.SocketException ignored) {
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                close();
                onClose.run();
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
    }

    public SocketAddress getRemoteAddress() { return socket.getRemoteSocketAddress(); }
    public boolean m_129536_() { return open; }

    /** Sends the reason to the other end and shuts the output; the reader ends the link once the other end closes it. */
    public void m_129507_(Component reason) {
        send("disconnect", o -> o.writeUTF(reason.getString()));
        synchronized (out) {
            open = false;
            try { socket.shutdownOutput(); } catch (IOException ignored) {}
        }
    }

    public void close() {
        open = false;
        try { socket.close(); } catch (IOException ignored) {}
    }
}
