/*
 * Stand-in for the push server (an outside program): a small loopback server that speaks the SDK's protocol
 * (36-byte little-endian header, JSON body compressed then encrypted with the SDK's own Cipher and CompressUtils).
 * It answers each request with its response type and the request's seq, keeps what it was sent, answers an
 * expired session (code 5) once when told, drops its connections when told and sends a push message when told.
 * Start: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=stubs.PushServer
 *        -Dexec.classpathScope=test [-Dexec.args=PORT]; then type "push APP_ID PAYLOAD", "expire" or "drop".
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Cipher;
import unnamed.CompressUtils;

public final class PushServer implements AutoCloseable {
    /** a request as the server got it */
    public static final class Request {
        public final int type;
        public final JSONObject body;

        Request(int type, JSONObject body) {
            this.type = type;
            this.body = body;
        }

        @Override
        public String toString() {
            return type + " " + body;
        }
    }

    private final ServerSocket server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile boolean expire;

    public PushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "push-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public List<Request> received() {
        return received;
    }

    /** @return the first request of that type, waiting up to ten seconds for it */
    public Request await(int type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Request request : received) {
                if (request.type == type) {
                    return request;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** the next request other than Register is answered with an expired session */
    public void expireSession() {
        expire = true;
    }

    public void drop() throws IOException {
        for (Client client : clients) {
            client.socket.close();
        }
    }

    /** sends a push message on the newest connection */
    public void push(int appId, String payload) throws IOException, JSONException {
        int id = ids.incrementAndGet();
        JSONObject body = new JSONObject().put("taskId", id).put("appId", appId).put("messageId", id)
                .put("id", id).put("payload", payload);
        clients.get(clients.size() - 1).write(3, 100000 + id, body);
    }

    private void accept() {
        try {
            while (true) {
                Client client = new Client(server.accept());
                clients.add(client);
                Thread thread = new Thread(client, "push-server-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        drop();
    }

    private final class Client implements Runnable {
        final Socket socket;
        final Cipher receiveCipher = Cipher.create();
        final Cipher sendCipher = Cipher.create();

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] headerBytes = new byte[36];
                    in.readFully(headerBytes);
                    ByteBuffer header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN);
                    int type = header.getShort(0);
                    int seq = header.getInt(4);
                    byte[] data = new byte[header.getInt(32)];
                    in.readFully(data);
                    JSONObject body = new JSONObject();
                    if (data.length > 0) {
                        body = new JSONObject(new String(CompressUtils.decompress(receiveCipher.decrypt(data)), StandardCharsets.UTF_8));
                    }
                    received.add(new Request(type, body));
                    write(type, seq, answer(type));
                }
            } catch (IOException | JSONException e) {
                clients.remove(this);
            }
        }

        private JSONObject answer(int type) throws JSONException {
            JSONObject body = new JSONObject().put("code", 0);
            if (type != 1 && expire) {
                expire = false;
                return body.put("code", 5).put("message", "session expired");
            }
            int id = ids.incrementAndGet();
            if (type == 1) {
                body.put("clientId", "client-" + id).put("userId", "user-" + id);
            } else if (type == 2) {
                body.put("token", "token-" + id);
            }
            return body;
        }

        synchronized void write(int type, int seq, JSONObject body) throws IOException {
            byte[] data = sendCipher.encrypt(CompressUtils.compress(body.toString().getBytes(StandardCharsets.UTF_8)));
            ByteBuffer packet = ByteBuffer.allocate(36 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            packet.putShort((short) type).putShort((short) 1).putInt(seq).put(new byte[16])
                    .putInt(0).putInt(0x8004).putInt(data.length).put(data);
            OutputStream out = socket.getOutputStream();
            out.write(packet.array());
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("push server stand-in on port " + server.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        int shown = 0;
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("push") && words.length == 3) {
                server.push(Integer.parseInt(words[1]), words[2]);
            } else if (words[0].equals("expire")) {
                server.expireSession();
            } else if (words[0].equals("drop")) {
                server.drop();
            }
            for (; shown < server.received.size(); shown++) {
                System.out.println("received " + server.received.get(shown));
            }
        }
    }
}
