/*
 * Stand-in for the eLAN, the IR gateway device the app controls. It is not the device: it serves
 * on this machine the HTTP API and the UDP discovery that the app's code calls (see HOSTS.md),
 * keeps in memory what it is sent, prints each request and answers from what it holds. Learning
 * an IR code makes up a code instead of reading a remote.
 *
 * Run: java stubs.ElanServer [ip] [port]   (defaults 127.0.0.1 80; discovery on UDP 61696)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ElanServer {

    public static final int DISCOVERY_PORT = 61696;
    private static final String[] DEVICE_TYPES = {"light", "lamp", "dimmed light", "rgb light", "heating", "ventilation",
            "climatization", "blinds", "gate", "irrigation", "dehumidifier", "appliance", "thermometer", "detector", "TV",
            "DVD", "home cinema", "blue ray", "projector", "amplifier", "air conditioning", "shutters", "camera"};

    public final String mac;
    public String label = "eLAN";
    public int counter = 1;
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    public final Map<String, JSONObject> scenes = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> irCodes = new LinkedHashMap<>();
    /** Each request as "METHOD path body", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final InetSocketAddress address;
    private HttpServer http;
    private DatagramSocket udp;

    public ElanServer(String ip, int port, String mac) {
        this.address = new InetSocketAddress(ip, port);
        this.mac = mac;
    }

    public static void main(String[] args) throws IOException {
        ElanServer server = new ElanServer(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 80, "00:11:22:33:44:55");
        server.start();
        server.startDiscovery();
        System.out.println("eLAN stand-in at " + server.api());
    }

    public void start() throws IOException {
        http = HttpServer.create(address, 0);
        http.createContext("/api", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        if (udp != null) {
            udp.close();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String api() {
        return "http://" + address.getHostString() + ":" + port() + "/api";
    }

    /** Answers discovery datagrams on UDP 61696 of all local addresses, until stop. */
    public void startDiscovery() throws SocketException {
        udp = new DatagramSocket(DISCOVERY_PORT);
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    udp.receive(packet);
                    requests.add("UDP discovery");
                    System.out.println("eLAN: UDP discovery from " + packet.getSocketAddress());
                    // The app's XOR mask is all zeros, so masked bytes read as they are.
                    if ((buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFA && (buf[2] & 0xFF) == 0xFA && (buf[3] & 0xFF) == 0xFF) {
                        byte[] reply = discoveryReply();
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private byte[] discoveryReply() {
        byte[] reply = new byte[27];
        reply[0] = (byte) 0xFF;
        reply[1] = (byte) 0xFA;
        reply[2] = (byte) 0xFA;
        reply[3] = (byte) 0xFF;
        reply[10] = 2;
        int firmware = 300;
        reply[11] = (byte) (firmware >> 16);
        reply[12] = (byte) (firmware >> 8);
        reply[13] = (byte) firmware;
        reply[14] = 1;
        System.arraycopy(address.getAddress().getAddress(), 0, reply, 15, 4);
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            reply[19 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        // Bytes 25 and 26 carry the mask index, 0.
        return reply;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = method + " " + path + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println("eLAN: " + line);
        String u = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api";
        Object answer;
        try {
            answer = answer(method, path.substring("/api".length()), body, u);
        } catch (JSONException e) {
            answer = null;
        }
        reply(exchange, answer);
    }

    /** Answers with the JSON, or 404 when there is none. */
    static void reply(HttpExchange exchange, Object answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String method, String path, String body, String u) throws JSONException {
        String[] parts = path.isEmpty() ? new String[0] : path.substring(1).split("/");
        String id = parts.length > 1 ? parts[1] : null;
        String key = (parts.length > 0 ? parts[0] : "") + (parts.length > 2 ? "/" + parts[2] : "") + ":" + method
                + (id == null ? "" : ":id");
        switch (key) {
            case ":GET":
                return new JSONObject().put("info", new JSONObject().put("ELAN-IR version", "3.0.0").put("MAC address", mac))
                        .put("configuration", u + "/configuration").put("notifications", u + "/notifications")
                        .put("ir", u + "/ir").put("scenes", u + "/scenes").put("devices", u + "/devices");
            case "configuration:GET":
                return new JSONObject().put("ELAN label", u + "/configuration/label")
                        .put("configuration changes counter", counter).put("device types", u + "/configuration/types");
            case "configuration:GET:id":
                if (id.equals("types")) {
                    JSONObject types = new JSONObject();
                    for (String type : DEVICE_TYPES) {
                        types.put(type, new JSONObject());
                    }
                    return types;
                }
                return id.equals("label") ? new JSONObject().put("ELAN label", label) : null;
            case "configuration:POST:id":
                if (!id.equals("label")) {
                    return null;
                }
                label = new JSONObject(body).getString("ELAN label");
                return changed();
            case "devices:GET": {
                JSONObject list = new JSONObject();
                for (String deviceId : devices.keySet()) {
                    list.put(deviceId, new JSONObject().put("url", u + "/devices/" + deviceId));
                }
                return list;
            }
            case "scenes:GET": {
                JSONObject list = new JSONObject();
                for (String sceneId : scenes.keySet()) {
                    list.put(sceneId, u + "/scenes/" + sceneId);
                }
                return list;
            }
            case "devices:GET:id":
                return devices.get(id);
            case "scenes:GET:id":
                return scenes.get(id);
            case "devices:POST": {
                JSONObject device = new JSONObject(body);
                devices.put(device.getString("id"), device);
                return changed();
            }
            case "scenes:POST": {
                JSONObject scene = new JSONObject(body);
                scenes.put(scene.getString("id"), scene);
                return changed();
            }
            case "devices:PUT:id":
                return devices.containsKey(id) ? new JSONObject() : null;
            case "scenes:PUT:id":
                return scenes.containsKey(id) ? new JSONObject() : null;
            case "devices:DELETE:id":
                return devices.remove(id) == null ? null : changed();
            case "scenes:DELETE:id":
                return scenes.remove(id) == null ? null : changed();
            case "ir:POST": {
                JSONObject code = body.isEmpty() ? learn(irCodes.size() + 1) : new JSONObject(body);
                int number = irCodes.size() + 1;
                irCodes.put(number, code);
                changed();
                return new JSONObject().put("ir code", number);
            }
            case "ir:POST:id": {
                int number = Integer.parseInt(id);
                irCodes.put(number, learn(number));
                changed();
                return new JSONObject().put("ir code", number);
            }
            case "ir:GET:id":
                return irCodes.get(Integer.parseInt(id));
            default:
                return null;
        }
    }

    private JSONObject changed() {
        counter++;
        return new JSONObject();
    }

    /** A made-up code in place of one read from a remote. */
    private static JSONObject learn(int seed) throws JSONException {
        return new JSONObject().put("frequency", 38000).put("delays", new JSONArray().put(9000).put(4500).put(560 * seed));
    }
}
