// Stand-in for the servers the app reaches over HTTP: the camera's own AP-mode API (api.cgi) and the push server (apns.php).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.whiftec.wftl.SimCameras;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    /** Every request taken, in order, as its decoded query parameters plus "path". */
    public static final List<Map<String, String>> requests = new ArrayList<>();
    private static HttpServer server;

    /** Listens on 127.0.0.1 and the port of the elrocam.stub_port setting; does nothing if already started. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        int port = Integer.parseInt(System.getProperty("elrocam.stub_port", "18080"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        requests.clear();
    }

    /** The requests taken for one path ("/api.cgi" or "/apns.php") and one cmd or task. */
    public static synchronized List<Map<String, String>> received(String path, String action) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : requests)
            if (r.get("path").endsWith(path) && (action.equals(r.get("cmd")) || action.equals(r.get("task"))))
                list.add(r);
        return list;
    }

    static Map<String, String> parse(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("path", ex.getRequestURI().getPath());
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex);
        synchronized (StubServer.class) {
            requests.add(q);
        }
        System.out.println("stub server: " + ex.getRequestURI());
        int status = 400;
        String body = "";
        try {
            if (q.get("path").endsWith("/api.cgi")) {
                if ("get_aplist2".equals(q.get("cmd"))) {
                    JSONArray list = new JSONArray();
                    for (SimCameras.Ap ap : SimCameras.setupAps()) {
                        list.put(new JSONObject().put("ssid", ap.ssid).put("encrypt", String.valueOf(ap.encrypt))
                                .put("mode", String.valueOf(ap.mode)).put("signal", String.valueOf(ap.signal))
                                .put("status", String.valueOf(ap.state)));
                    }
                    status = 200;
                    body = new JSONObject().put("ap_list", list).toString();
                } else if ("set_wifi".equals(q.get("cmd")) && q.containsKey("ssid")) {
                    String key = q.containsKey("wpa_key") ? q.get("wpa_key") : q.get("wep_key");
                    SimCameras.setSetupWifi(q.get("ssid"), key);
                    status = 200;
                }
            } else if (q.get("path").endsWith("/apns.php")) {
                String task = q.get("task");
                if (("reg_client".equals(task) || "reg_bind".equals(task)) && q.get("token") != null && q.get("appid") != null)
                    status = 200;
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
