package ipcstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the iPC server, on localhost: serves a folder of sample content (the app's
 * configuration, pages, and packages: /packages/N.zip is the folder packages/N, zipped), and takes
 * the web service's notification calls and the statistics messages (any POST), printing each.
 * Run: java stubs/server/ipcstub/IpcServer.java [content folder] [port]
 */
public class IpcServer {
    public static final int PORT = 8765;
    /// Every POST taken: its path, a space, its form
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final HttpServer server;

    public IpcServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        File packageFolder = new File(folder, path.replaceAll("\\.zip$", ""));
        int status = 200;
        String type = "text/html";
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            String call = path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(call);
            System.out.println("iPC server received: " + call);
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".zip") && packageFolder.isDirectory()) {
            type = "application/zip";
            body = zip(packageFolder);
        } else if (file.isFile()) {
            type = path.endsWith(".json") ? "application/json" : type;
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /// The folder's files, zipped with their paths below it (fixed times: the same files give the same zip).
    private static byte[] zip(File packageFolder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(packageFolder.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                ZipEntry entry = new ZipEntry(packageFolder.toPath().relativize(path).toString().replace('\\', '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new IpcServer(folder, port);
        System.out.println("iPC stub server: http://localhost:" + port + "/ serves " + folder);
    }
}
