/*
 * A stand-in for the AppBox server, on this machine: it answers the library's three requests, the
 * app list from a catalogue folder ({appId}.json each), the stats, which it keeps, and the files
 * that the apps' urls name. "${server}" in a catalogue stands for this server's own address.
 *
 *   java stubs/AppBoxServer.java PORT stubs/catalogue stubs/files
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppBoxServer {
    static final Pattern LIST = Pattern.compile("/appBox/list/app/([^/]+)/ver/-?\\d+/uid/[^/]+/client/15/");
    static final Pattern STAT = Pattern.compile("/appBox/stat/app/[^/]+/type/[^/]+/id/-?\\d+/uid/[^/]+");
    static final Pattern FILE = Pattern.compile("/files/([^/]+)");

    /** The paths of the stat requests that came, in order. */
    public final List<String> stats = new CopyOnWriteArrayList<>();
    final Path catalogue;
    final Path files;
    final HttpServer server;

    public AppBoxServer(int port, Path catalogue, Path files) throws IOException {
        this.catalogue = catalogue;
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address the library's AppApi.host takes, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        Matcher m;
        if ((m = LIST.matcher(path)).matches()) {
            Path list = catalogue.resolve(m.group(1) + ".json");
            if (Files.isRegularFile(list)) {
                String server = "http://" + exchange.getRequestHeaders().getFirst("Host");
                body = Files.readString(list).replace("${server}", server).getBytes(StandardCharsets.UTF_8);
            }
        } else if (STAT.matcher(path).matches()) {
            stats.add(path);
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else if ((m = FILE.matcher(path)).matches() && Files.isRegularFile(files.resolve(m.group(1)))) {
            body = Files.readAllBytes(files.resolve(m.group(1)));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        AppBoxServer server = new AppBoxServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("AppBox server stand-in at " + server.url());
    }
}
