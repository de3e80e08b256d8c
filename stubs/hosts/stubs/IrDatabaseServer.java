/*
 * Small working replacement for the online IR-code database, which can't be had here. It serves
 * on this machine the calls the app makes (see HOSTS.md): vendor and product suggestions, search,
 * device download and upload, answered from the devices it holds, which start as those of
 * stubs/irdb/devices.json and grow with uploads. It prints each request. Plain HTTP: the app's
 * address of the database comes from the system property ir_database_url.
 *
 * Run: java stubs.IrDatabaseServer [port] [data file]   (defaults 8443 stubs/irdb/devices.json)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IrDatabaseServer {

    private final String dataFile;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private HttpServer http;

    public IrDatabaseServer(String dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
    }

    public static void main(String[] args) throws Exception {
        IrDatabaseServer server = new IrDatabaseServer(args.length > 1 ? args[1] : "stubs/irdb/devices.json");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("IR-code database stand-in at " + server.url());
    }

    /** Holds again just the devices of the data file. */
    public synchronized void reset() throws IOException, JSONException {
        devices.clear();
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < data.length(); i++) {
            devices.put(data.getJSONObject(i).getString("id"), data.getJSONObject(i));
        }
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/ircodes", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized Map<String, JSONObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("IR database: " + method + " " + path + (body.isEmpty() ? "" : " " + body));
        Object answer;
        try {
            answer = answer(method, path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException e) {
            answer = null;
        }
        ElanServer.reply(exchange, answer);
    }

    private Object answer(String method, String path, JSONObject request) throws JSONException {
        final String devicesPath = "/ircodes/devices";
        if (method.equals("GET") && path.startsWith(devicesPath + "/")) {
            return devices.get(path.substring(devicesPath.length() + 1));
        }
        if (!method.equals("POST")) {
            return null;
        }
        switch (path) {
            case "/ircodes/suggest/vendor":
                return suggest(request, "vendor", null);
            case "/ircodes/suggest/product":
                return suggest(request, "product", "vendor");
            case "/ircodes/search": {
                JSONArray ids = new JSONArray();
                for (Map.Entry<String, JSONObject> device : devices.entrySet()) {
                    JSONObject info = device.getValue().getJSONObject("IR product info");
                    if (same(info, request, "type") && same(info, request, "vendor") && same(info, request, "product")) {
                        ids.put(device.getKey());
                    }
                }
                return ids;
            }
            case devicesPath: {
                String id = String.valueOf(devices.size() + 1);
                while (devices.containsKey(id)) {
                    id = id + "0";
                }
                request.getJSONObject("IR product info").put("type", request.getJSONObject("device info").getString("type"));
                devices.put(id, request.put("id", id));
                return new JSONObject().put("id", id);
            }
            default:
                return null;
        }
    }

    /** The values of one field, among devices of the asked type (and vendor), that start with the typed text. */
    private JSONArray suggest(JSONObject request, String field, String alsoSame) throws JSONException {
        Set<String> values = new LinkedHashSet<>();
        String typed = request.optString(field).toLowerCase();
        for (JSONObject device : devices.values()) {
            JSONObject info = device.getJSONObject("IR product info");
            if (same(info, request, "type") && (alsoSame == null || same(info, request, alsoSame))
                    && info.getString(field).toLowerCase().startsWith(typed)) {
                values.add(info.getString(field));
            }
        }
        return new JSONArray(values);
    }

    private static boolean same(JSONObject info, JSONObject request, String key) {
        return info.optString(key).equalsIgnoreCase(request.optString(key));
    }
}
