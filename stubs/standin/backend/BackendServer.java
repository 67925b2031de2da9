// Stand-in for the app's cloud backend (Config.BACKEND_DOMAIN_PRODUCTION). It speaks the wire
// contract of the client's Https/Base classes over plain HTTP/1.1 on 127.0.0.1 and keeps
// everything in memory: accounts, validation codes, session tokens, events, Wi-Fi uplinks (the
// answers of WifiGateway, which plays the gateways the Wi-Fi downlinks are relayed to), locks,
// logs, backup rows, firmware, lock models and app releases. It answers only with what was posted
// to it. Reason phrases are written in capitals ("BAD REQUEST", "UNAUTHORIZED", "NOT FOUND"), as
// the client matches them; the JDK's com.sun.net.httpserver writes fixed mixed-case phrases
// ("Bad Request"), so this server reads and writes the few lines of HTTP itself.
//
// Alone:   java -cp <classes>:<gson.jar> standin.backend.BackendServer 8080
// In-process: BackendServer server = BackendServer.start(0); Config.BACKEND_DOMAIN_PRODUCTION = server.getUrl();
package standin.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private final ServerSocket mSocket;
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private final Backend mBackend;

    private BackendServer(ServerSocket socket) {
        mSocket = socket;
        mBackend = new Backend(getUrl());
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free one.
     */
    public static BackendServer start(int port) throws IOException {
        final BackendServer server = new BackendServer(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        Thread accept = new Thread(server::acceptLoop, "standin-backend");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.mBackend.echoValidationCodes = true;
        System.out.println("Stand-in backend at " + server.getUrl() + " (Ctrl-C ends it)");
        Thread.currentThread().join();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    /**
     * E.g. "http://127.0.0.1:41234", without a trailing slash, as Base expects the domain.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The state behind the endpoints, for tests that look at what the app sent.
     */
    public Backend backend() {
        return mBackend;
    }

    public void stop() throws IOException {
        mSocket.close();
        mPool.shutdownNow();
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                final Socket client = mSocket.accept();
                mPool.execute(() -> serve(client));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One request, one response, then the connection closes (the client sends "Connection: close").
     */
    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty())
                return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0)
                    break;
                read += n;
            }

            String method = parts[0];
            if (method.equals("POST") && "PATCH".equalsIgnoreCase(headers.get("x-http-method-override")))
                method = "PATCH";
            String auth = headers.get("authorization");
            String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;

            Backend.Response response = mBackend.handle(method, parts[1], token, new String(body, StandardCharsets.UTF_8));
            write(s.getOutputStream(), response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void write(OutputStream out, Backend.Response response) throws IOException {
        byte[] body = response.code == 204 ? new byte[0] : response.body;
        String head = "HTTP/1.1 " + response.code + " " + Backend.reason(response.code) + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n')
                return line.toString("ISO-8859-1").replaceAll("\r$", "");
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString("ISO-8859-1");
    }
}
