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
 * Also the game's WeChat-login server at /wxlogin (WXLogin below); the app's wxlogin_url property points at it.
 * Run: java -cp target/test-classes game.GameServer FOLDER [PORT]
 */
public class GameServer implements HttpHandler {

    final File root;
    final HttpServer server;

    public GameServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.createContext("/wxlogin", new WXLogin());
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
        reply(ex, status, body);
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + server.root.getAbsolutePath() + " at " + server.url(""));
    }

    /**
     * Stand-in for the game's WeChat-login server: GET /wxlogin?appid&wx_appid&code&cid&platform&ckey.
     * Checks ckey (MD5 hex of appid+wx_appid+code+cid+platform+appkey) against the app's configured
     * config_appid and config_appkey (src/main/res/values/strings.xml); answers JSON computed from the
     * request, or status 403 when they don't match.
     */
    static class WXLogin implements HttpHandler {

        public void handle(HttpExchange ex) throws IOException {
            java.util.Map<String, String> q = new java.util.HashMap<String, String>();
            String query = ex.getRequestURI().getRawQuery();
            for (String kv : (query == null ? "" : query).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), "utf-8"));
                }
            }
            String appid = config("config_appid");
            String sum = appid + q.get("wx_appid") + q.get("code") + q.get("cid") + q.get("platform") + config("config_appkey");
            int status = 403;
            String body = "bad ckey";
            try {
                String ckey = String.format("%032x", new java.math.BigInteger(1,
                        java.security.MessageDigest.getInstance("MD5").digest(sum.getBytes("utf-8"))));
                if (appid.equals(q.get("appid")) && ckey.equals(q.get("ckey"))) {
                    status = 200;
                    body = "{\"code\":0,\"openid\":\"" + q.get("wx_appid") + "-" + q.get("code") + "\",\"cid\":\""
                            + q.get("cid") + "\",\"platform\":\"" + q.get("platform") + "\"}";
                }
            }
            catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            reply(ex, status, body.getBytes("utf-8"));
        }

        static String config(String name) throws IOException {
            String xml = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), "utf-8");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"" + name + "\">([^<]*)<").matcher(xml);
            return m.find() ? m.group(1) : "";
        }
    }
}
