package game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's web server (the props JSON and the apk download), which can't be had here.
 * Serves the files of one folder over HTTP on 127.0.0.1; the app's props_url property points at it.
 * Run: java -cp target/test-classes game.GameServer FOLDER [PORT]
 */
public class GameServer implements HttpHandler {

    final File root;
    final HttpServer server;

    public GameServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        File file = new File(root, ex.getRequestURI().getPath());
        byte[] body;
        int status = 200;
        if (!ex.getRequestURI().getPath().contains("..") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        }
        else {
            status = 404;
            body = "not found".getBytes("utf-8");
        }
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + server.root.getAbsolutePath() + " at " + server.url(""));
    }
}
