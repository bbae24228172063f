/*
 * Stand-in for the bridge relay that the app connects to; the real relay can't be had here.
 * Messages are strings ended by '\0'. A client's first message is KDR-<key>: two clients with
 * the same key are paired and both get +#20, a client with no pair gets +#10, and when one side
 * of a pair goes the other gets +#21. Every other message goes to the pair as it is, and is
 * dropped without a pair, except the relay's own (+#...). Every pingMillis each client gets
 * +#00; one that has not answered the last one with +#01 is dropped. On stop every client gets
 * +#02 and is closed.
 * Start: java stubs/bridge/BridgeServer.java [port]   (port 1111 by default)
 */
package bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BridgeServer {
    final ServerSocket server;
    final List<Client> clients = new ArrayList<>();

    public BridgeServer(int port, final long pingMillis) throws IOException {
        server = new ServerSocket(port);
        new Thread(() -> {
            try {
                while (true)
                    new Thread(new Client(server.accept())).start();
            } catch (IOException e) {
                // stopped
            }
        }).start();
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Thread.sleep(pingMillis);
                } catch (InterruptedException e) {
                    return;
                }
                ping();
            }
        }).start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1111;
        System.out.println("bridge relay on port " + new BridgeServer(port, 30000).getPort());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        server.close();
        for (Client c : clients) {
            c.send("+#02");
            c.close();
        }
        clients.clear();
    }

    synchronized void ping() {
        for (Client c : new ArrayList<>(clients)) {
            if (c.pingUnanswered) {
                c.close();
            } else {
                c.pingUnanswered = true;
                c.send("+#00");
            }
        }
    }

    synchronized void join(Client client) {
        for (Client c : clients) {
            if (c.key.equals(client.key) && c.pair == null) {
                c.pair = client;
                client.pair = c;
                c.send("+#20");
                client.send("+#20");
                break;
            }
        }
        clients.add(client);
        if (client.pair == null)
            client.send("+#10");
    }

    synchronized void receive(Client client, String message) {
        if (message.equals("+#01"))
            client.pingUnanswered = false;
        else if (!message.startsWith("+#") && client.pair != null)
            client.pair.send(message);
    }

    synchronized void leave(Client client) {
        if (clients.remove(client) && client.pair != null) {
            client.pair.pair = null;
            client.pair.send("+#21");
        }
    }

    class Client implements Runnable {
        final Socket socket;
        String key;
        Client pair;
        boolean pingUnanswered;

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                String first = read(in);
                if (first != null && first.startsWith("KDR-")) {
                    key = first.substring(4);
                    join(this);
                    for (String message = read(in); message != null; message = read(in))
                        receive(this, message);
                }
            } catch (IOException e) {
                // the client went
            }
            leave(this);
            close();
        }

        String read(InputStream in) throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (int b = in.read(); b != 0; b = in.read()) {
                if (b == -1)
                    return null;
                message.write(b);
            }
            return message.toString(StandardCharsets.UTF_8);
        }

        void send(String message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((message + '\0').getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
