/*
 * Stand-in host: the devices' firmware server, for tests and runs on this machine. It is not app
 * code. A plain HTTP server on a loopback address that answers GET with the files of one folder,
 * under the same paths as the real server (images/firmwares/<model>/<model>_latest.txt and the
 * archives it names), and 404 for anything else. The app reaches it through the setting
 * chcontrol.firmwareUrl (its base URL, printed at start). A run or test puts into the folder the
 * latest file ("ARCHIVE VERSION CRC", the CRC as app.image.CrcUtils computes it) and the archive.
 *
 * Start: java -cp target/test-classes standin.FirmwareServer ADDRESS PORT FOLDER
 * e.g.   java -cp target/test-classes standin.FirmwareServer 127.0.0.1 8088 /tmp/firmwares
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FirmwareServer implements Closeable {
    public final Path folder;
    /** GET requests by path. */
    public final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FirmwareServer(InetAddress address, int port, Path folder) throws IOException {
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback addresses only");
        }
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: FirmwareServer ADDRESS PORT FOLDER");
            System.exit(2);
        }
        FirmwareServer server = new FirmwareServer(InetAddress.getByName(args[0]), Integer.parseInt(args[1]),
                Paths.get(args[2])).start();
        System.out.println("firmware server for " + server.folder + ": -Dchcontrol.firmwareUrl=" + server.baseUrl());
    }

    public FirmwareServer start() {
        server.start();
        return this;
    }

    /** The value for chcontrol.firmwareUrl. */
    public String baseUrl() {
        InetSocketAddress bound = server.getAddress();
        return "http://" + bound.getAddress().getHostAddress() + ":" + bound.getPort() + "/";
    }

    public int requestCount(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(1)).normalize();
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
