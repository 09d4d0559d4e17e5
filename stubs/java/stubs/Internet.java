package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the internet: a small HTTP proxy on this machine that the app reaches through the
 * JVM's http.proxyHost and http.proxyPort settings. It serves the files under
 * {@code <root>/<host>/<path>} (index.html for a folder) and answers 404 for anything else.
 */
public final class Internet {

    /** Starts the server on the loopback address and points the JVM's HTTP proxy at it. */
    public static void connect(File root) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(root, socket);
                } catch (IOException e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        }, "internet");
        thread.setDaemon(true);
        thread.start();
        proxy(server.getLocalPort());
    }

    /** Leaves the device without internet: the proxy points at a port where nothing listens. */
    public static void disconnect() throws IOException {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        proxy(port);
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static void serve(File root, Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        File file = null;
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length == 3) {
            URI uri = URI.create(parts[1]);
            file = new File(new File(root, String.valueOf(uri.getHost())), uri.getPath());
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
        }
        OutputStream out = socket.getOutputStream();
        if (file != null && file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(parts[0])) {
                out.write(body);
            }
        } else {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
    }
}
