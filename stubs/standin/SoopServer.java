// Stand-in for SOOP's servers, which can't be reached here: the auth server, the Open API chatinfo (HTTP on
// 127.0.0.1:8780) and the chat server (127.0.0.1:8744), in one process so that they share the tokens they issue.
// Lines typed on standard input set the broadcast and send chat frames; each request and answer is printed.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SoopServer implements AutoCloseable {
    private static final String BJ_ID = "standin_bj";
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    /** Access token to its expiry in epoch milliseconds. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final ServerSocket chat;
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor(task -> {
        var thread = new Thread(task, "SOOP stand-in keep-alive");
        thread.setDaemon(true);
        return thread;
    });
    /** Null while the broadcast is off. */
    private volatile String broadNo;
    private volatile int keepAlives;

    public SoopServer() throws IOException {
        var loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 8780), 0);
        http.createContext("/auth", this::auth);
        http.createContext("/broad/chatinfo", this::chatInfo);
        http.start();
        chat = new ServerSocket(8744, 50, loopback);
        var acceptor = new Thread(this::accept, "SOOP stand-in chat");
        acceptor.setDaemon(true);
        acceptor.start();
        keepAlive.scheduleAtFixedRate(() -> sendAll(frame(0, 0)), 30, 30, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws IOException {
        var server = new SoopServer();
        System.out.println("SOOP stand-in on 127.0.0.1: HTTP 8780, chat 8744. Type: live <broad_no>, off, send <service code> <s:text|i:n|h:n>..., drop");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            server.command(line.strip());
        server.close();
    }

    public void command(String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "live" -> broadNo = words[1];
            case "off" -> broadNo = null;
            case "send" -> {
                Object[] fields = new Object[words.length - 2];
                for (int i = 2; i < words.length; i++) {
                    String value = words[i].substring(2);
                    fields[i - 2] = switch (words[i].charAt(0)) {
                        case 'i' -> Integer.parseInt(value);
                        case 'h' -> Short.parseShort(value);
                        default -> value;
                    };
                }
                sendAll(frame(Integer.parseInt(words[1]), 0, fields));
            }
            case "drop" -> connections.forEach(this::closeQuietly);
            case "" -> { }
            default -> {
                System.out.println("[SOOP] unknown: " + line);
                return;
            }
        }
        System.out.println("[SOOP] " + line + " (broadcast " + (broadNo == null ? "off" : "live " + broadNo) + ", "
                + connections.size() + " chat connection(s), " + keepAlives + " keep-alive(s) received)");
    }

    private void auth(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String request;
        boolean granted;
        if (body.has("code")) {
            request = "code " + body.get("code").getAsString();
            // Any code not seen before is granted, so each made-up code works once; a real
            // authorization server accepts only codes it issued itself.
            granted = usedCodes.add(body.get("code").getAsString());
        } else {
            request = "refresh " + body.get("refreshToken").getAsString();
            granted = refreshTokens.contains(body.get("refreshToken").getAsString());
        }
        if (!granted) {
            answer(exchange, "/auth " + request, body.has("code") ? 400 : 401, null);
            return;
        }
        var tokens = new JsonObject();
        tokens.addProperty("accessToken", UUID.randomUUID().toString());
        tokens.addProperty("refreshToken", UUID.randomUUID().toString());
        tokens.addProperty("expiry", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        accessTokens.put(tokens.get("accessToken").getAsString(), tokens.get("expiry").getAsLong());
        refreshTokens.add(tokens.get("refreshToken").getAsString());
        answer(exchange, "/auth " + request, 200, tokens);
    }

    private void chatInfo(HttpExchange exchange) throws IOException {
        String token = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            if (pair.startsWith("access_token="))
                token = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
        Long expiry = token == null ? null : accessTokens.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            answer(exchange, "/broad/chatinfo", 401, null);
            return;
        }
        var reply = new JsonObject();
        String live = broadNo;
        if (live != null) {
            reply.addProperty("result", 1);
            var data = new JsonObject();
            data.addProperty("broad_no", live);
            reply.add("data", data);
        } else {
            reply.addProperty("result", -1302);
        }
        answer(exchange, "/broad/chatinfo", 200, reply);
    }

    private static void answer(HttpExchange exchange, String request, int status, JsonObject body) throws IOException {
        System.out.println("[SOOP] POST " + request + " -> " + status + (body == null ? "" : " " + body));
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void accept() {
        while (!chat.isClosed()) {
            try {
                Socket socket = chat.accept();
                connections.add(socket);
                var reader = new Thread(() -> serve(socket), "SOOP stand-in chat connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the frames of one chat connection: 0xa5, service code, length, result code, the fields, 0xa0. */
    private void serve(Socket socket) {
        try (socket; var in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                ByteBuf head = Unpooled.buffer(5);
                head.writeBytes(in, 5);
                int service = head.getShortLE(1);
                ByteBuf body = Unpooled.buffer();
                body.writeBytes(in, head.getUnsignedShortLE(3) + 2);
                if (service == 0) {
                    System.out.println("[SOOP] chat keep-alive received (" + ++keepAlives + " so far)");
                } else if (service == 1) {
                    body.skipBytes(3);
                    String token = body.readCharSequence(body.bytesBefore((byte) 0), StandardCharsets.UTF_8).toString();
                    boolean known = accessTokens.containsKey(token);
                    System.out.println("[SOOP] chat join with " + (known ? "a token it issued" : "an unknown token"));
                    send(socket, known ? frame(1, 0, 0, BJ_ID, (short) 0) : frame(1, 1));
                } else if (service == 2) {
                    System.out.println("[SOOP] chat quit");
                    return;
                }
            }
        } catch (IOException e) {
            // The client closed the connection, or drop did.
        } finally {
            connections.remove(socket);
        }
    }

    /** A chat frame: each field a String (0xa1 … 0x00), an Integer (0xa9, LE) or a Short (0xa8, LE). */
    public static byte[] frame(int service, int result, Object... fields) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(0xa5).writeShortLE(service).writeShortLE(0).writeShortLE(result);
        for (Object field : fields) {
            if (field instanceof Integer value)
                buf.writeByte(0xa9).writeIntLE(value);
            else if (field instanceof Short value)
                buf.writeByte(0xa8).writeShortLE(value);
            else
                buf.writeByte(0xa1).writeBytes(field.toString().getBytes(StandardCharsets.UTF_8)).writeByte(0);
        }
        buf.writeByte(0xa0);
        buf.setShortLE(3, buf.writerIndex() - 7);
        return ByteBufUtil.getBytes(buf);
    }

    private void sendAll(byte[] frame) {
        connections.forEach(socket -> send(socket, frame));
    }

    private void send(Socket socket, byte[] frame) {
        try {
            synchronized (socket) {
                socket.getOutputStream().write(frame);
            }
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    private void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    @Override
    public void close() throws IOException {
        keepAlive.shutdownNow();
        http.stop(0);
        chat.close();
        connections.forEach(this::closeQuietly);
    }
}
