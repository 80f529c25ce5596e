/*
 * Stand-in: the replacement for the maker's ad server. A small HTTP server on the loopback address
 * (any free port) that answers the two addresses SplashScreenFragment asks, under baseUrl():
 * - getadsdata.php (POST, form field pkg_id): the ad inventory of DATADIR/ads.json, every app
 *   whose pkg_name equals pkg_id left out;
 * - defaultconfiguration.php: the configuration of DATADIR/config.json (is_service_enabled,
 *   total_in_day, time_rollout);
 * - images/NAME.png: the placeholder icons and banners of DATADIR/images.
 * The token {base} in the data files becomes baseUrl(), so the icon and banner addresses point
 * at this server. The app reaches it through AdData.AD_SERVER_URL = baseUrl().
 * Uses Android's org.json, so it runs inside Robolectric (tests and the start launcher).
 */
package stubs.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public class AdServer {
    private static final String PATH = "/www/serverdata/";

    private final HttpServer server;
    private final File dataDir;

    private AdServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static AdServer start(String dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final AdServer adServer = new AdServer(server, new File(dataDir));
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                adServer.answer(exchange);
            }
        });
        server.start();
        return adServer;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        String type = "application/json";
        byte[] body;
        if (name.equals("getadsdata.php")) {
            String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            body = inventory(formField(form, "pkg_id")).getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("defaultconfiguration.php")) {
            body = dataText("config.json").getBytes(StandardCharsets.UTF_8);
        } else if (name.matches("images/\\w+\\.png") && new File(dataDir, name).isFile()) {
            type = "image/png";
            body = Files.readAllBytes(new File(dataDir, name).toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The inventory (tabs of named sections of apps, in the file's order) without the apps whose
     * pkg_name is pkgId.
     */
    private String inventory(String pkgId) throws IOException {
        try {
            JSONObject tabs = new JSONObject(dataText("ads.json"));
            JSONObject answer = new JSONObject();
            for (Iterator<String> t = tabs.keys(); t.hasNext(); ) {
                String tab = t.next();
                JSONObject sections = tabs.getJSONObject(tab);
                JSONObject keptSections = new JSONObject();
                for (Iterator<String> s = sections.keys(); s.hasNext(); ) {
                    String section = s.next();
                    JSONArray apps = sections.getJSONArray(section);
                    JSONArray keptApps = new JSONArray();
                    for (int i = 0; i < apps.length(); i++) {
                        if (!apps.getJSONObject(i).getString("pkg_name").equals(pkgId)) {
                            keptApps.put(apps.getJSONObject(i));
                        }
                    }
                    keptSections.put(section, keptApps);
                }
                answer.put(tab, keptSections);
            }
            return answer.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String dataText(String fileName) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, fileName).toPath()), StandardCharsets.UTF_8);
        return text.replace("{base}", baseUrl());
    }

    private static String formField(String form, String field) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(field)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bytes.write(buf, 0, len);
        }
        return bytes.toByteArray();
    }
}
