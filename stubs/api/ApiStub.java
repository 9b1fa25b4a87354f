/*
 * Stand-in for the app's API backend and its IP lookup (servers that can't be reached here): one
 * JDK-only program. It serves, on 127.0.0.1 and the port given as its first argument:
 *   GET <any base>/ara-server-list  the servers of servers.json, encrypted as the API encrypts them
 *   GET <any base>/ara-config       the config of config.json, encrypted the same way
 *   GET /ip-api/json/               {"query": the caller's address, and the fields of ip.json}
 *   GET /                           200, the network check
 *   GET /generate_204               204, the connection test
 * A data file that is missing answers 404. It also accepts TCP (and echoes) on the port of every
 * server that servers.json lists at 127.0.0.1 or localhost, since the VPN stand-in connects there.
 * Run: java stubs/api/ApiStub.java PORT [DATA_DIR]   from the project's root
 *   (DATA_DIR defaults to stubs/api)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiStub {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/api").toAbsolutePath();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith("/ara-server-list")) sendEncrypted(exchange, dir.resolve("servers.json"));
                else if (path.endsWith("/ara-config")) sendEncrypted(exchange, dir.resolve("config.json"));
                else if (path.contains("/ip-api/json")) sendIp(exchange, dir.resolve("ip.json"));
                else if (path.equals("/generate_204")) send(exchange, 204, null);
                else if (path.equals("/")) send(exchange, 200, "ok");
                else send(exchange, 404, "not found");
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
        Path servers = dir.resolve("servers.json");
        if (Files.exists(servers)) {
            Matcher m = Pattern.compile("\"host\"\\s*:\\s*\"(?:127\\.0\\.0\\.1|localhost)\"\\s*,\\s*\"remotePort\"\\s*:\\s*(\\d+)")
                    .matcher(Files.readString(servers));
            while (m.find()) listen(new ServerSocket(Integer.parseInt(m.group(1)), 50, loopback));
        }
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/ with data from " + dir);
    }

    private static void sendEncrypted(HttpExchange exchange, Path file) throws Exception {
        if (!Files.exists(file)) {
            send(exchange, 404, "not found");
            return;
        }
        String plain = Files.readString(file).trim();
        send(exchange, 200, "{\"statusCode\":200,\"data\":\"" + encrypt(plain) + "\"}");
    }

    private static void sendIp(HttpExchange exchange, Path file) throws IOException {
        if (!Files.exists(file)) {
            send(exchange, 404, "not found");
            return;
        }
        String fields = Files.readString(file).trim().substring(1);
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        send(exchange, 200, "{\"query\":\"" + caller + "\"," + fields);
    }

    /** Key (16 chars), IV (16 chars), Base64 GCM tag (24 chars), then the Base64 ciphertext. */
    static String encrypt(String plain) throws Exception {
        String key = randomChars(16), iv = randomChars(16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, iv.getBytes(StandardCharsets.UTF_8)));
        cipher.updateAAD("nvn".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        int textLength = sealed.length - 16;
        Base64.Encoder base64 = Base64.getEncoder();
        byte[] text = new byte[textLength], tag = new byte[16];
        System.arraycopy(sealed, 0, text, 0, textLength);
        System.arraycopy(sealed, textLength, tag, 0, 16);
        return key + iv + base64.encodeToString(tag) + base64.encodeToString(text);
    }

    private static String randomChars(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return builder.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Accepts connections on a server's port and echoes what they send. */
    private static void listen(ServerSocket socket) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    Thread echo = new Thread(() -> {
                        try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                            in.transferTo(out);
                        } catch (IOException ignored) {
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }
}
