/*
 * Stand-in for the companion service: the separate app on the phone that owns the Bluetooth
 * barcode scanners and serves the Capture JSON-RPC API at http://localhost:18481/capture/v1/api.
 * That app and its scanners can't be had here. This one speaks the same protocol with real state:
 * clients, scanners, open devices and their properties. Scanners are added and driven by commands
 * typed on standard input (see README), and every request, answer and command is logged on
 * standard output.
 */
package com.belvomex.companion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CompanionService {
    public static final int PORT = 18481;
    public static final String PATH = "/capture/v1/api";

    private static final int NO_EVENT = 1;
    private static final int BAD_CREDENTIALS = -93;
    private static final int INVALID_PARAMS = -32602;
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int PROPERTY_DATA_SOURCE = 0x00770004;
    private static final int PROPERTY_NOTIFICATIONS = 0x00030113;
    private static final int STATUS_DISABLED = 2;
    private static final int STATUS_ENABLED = 3;
    /** The type the scanners report: a Bluetooth scanner, product 0x0C. */
    private static final int SCANNER_TYPE = 0x0003000C;
    /** Time the scanner takes to hand its ownership to a device handle once opened. */
    private static final long OWNERSHIP_DELAY_MS = 50;

    private final long waitMillis;
    private final Map<Integer, Client> clients = new HashMap<>();
    private final Map<Integer, OpenDevice> devices = new HashMap<>();
    private final Map<String, Scanner> scanners = new LinkedHashMap<>();
    private int lastHandle;
    private HttpServer server;
    private ExecutorService executor;
    private ScheduledExecutorService later;

    /**
     * @param waitMillis how long a waitforcaptureevent request waits for an event before it is
     *                   answered with error 1 (no event)
     */
    public CompanionService(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    public static void main(String[] args) throws IOException {
        CompanionService service = new CompanionService(Long.getLong("companion.waitMillis", 20000));
        service.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            service.command(line);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), PORT), 0);
        server.createContext(PATH, this::handle);
        executor = Executors.newCachedThreadPool();
        later = Executors.newSingleThreadScheduledExecutor();
        server.setExecutor(executor);
        server.start();
        log("companion stand-in listening on http://localhost:" + PORT + PATH);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        later.shutdownNow();
        log("companion stand-in stopped");
    }

    /**
     * Runs one typed command; see README for the list.
     */
    public synchronized void command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "":
                    return;
                case "add":
                    addScanner(rest);
                    break;
                case "remove":
                    removeScanner(rest);
                    break;
                case "error":
                    int code = Integer.parseInt(rest);
                    for (Client client : clients.values()) {
                        client.answers.add(error(code, "error " + code));
                    }
                    log("error " + code + " sent to " + clients.size() + " client(s)");
                    break;
                case "scan":
                case "battery":
                case "power":
                case "button":
                    scannerCommand(words[0], rest);
                    break;
                default:
                    log("unknown command: " + line + " (add, remove, scan, battery, power, button, error)");
            }
        } catch (NumberFormatException e) {
            log("not a number in: " + line);
        }
    }

    private void addScanner(String name) {
        if (name.isEmpty() || scanners.containsKey(name)) {
            log("add needs a new scanner name");
            return;
        }
        Scanner scanner = new Scanner(name, UUID.randomUUID().toString());
        scanners.put(name, scanner);
        for (Client client : clients.values()) {
            client.answers.add(event(client.handle, deviceEvent(1, scanner)));
        }
        log("added scanner " + name + " guid " + scanner.guid);
    }

    private void removeScanner(String name) {
        Scanner scanner = scanners.remove(name);
        if (scanner == null) {
            log("no scanner named " + name);
            return;
        }
        devices.values().removeIf(device -> device.scanner == scanner);
        for (Client client : clients.values()) {
            client.answers.add(event(client.handle, deviceEvent(2, scanner)));
        }
        log("removed scanner " + name);
    }

    /**
     * scan, battery, power and button act on the scanner named by the first word, or on the last
     * added one when the first word names none. Each reaches the open devices of that scanner.
     */
    private void scannerCommand(String verb, String rest) {
        String[] words = rest.split("\\s+", 2);
        Scanner scanner = scanners.get(words[0]);
        if (scanner != null && words.length > 1) {
            rest = words[1];
        } else {
            scanner = null;
            for (Scanner each : scanners.values()) {
                scanner = each;
            }
        }
        if (scanner == null) {
            log("no scanner to " + verb);
            return;
        }
        words = rest.split("\\s+", 2);
        int number = Integer.parseInt(words[0]);
        int sent = 0;
        for (OpenDevice device : devices.values()) {
            if (device.scanner != scanner) {
                continue;
            }
            JSONObject event = null;
            if (verb.equals("scan")) {
                if (device.sources.getOrDefault(number, STATUS_ENABLED) != STATUS_DISABLED) {
                    JSONArray data = new JSONArray();
                    for (byte b : (words.length > 1 ? words[1] : "").getBytes(StandardCharsets.UTF_8)) {
                        data.put(b & 0xFF);
                    }
                    event = new JSONObject().put("id", number).put("data", data);
                    event = new JSONObject().put("id", 5).put("type", 5).put("value", event);
                }
            } else if (verb.equals("battery") && device.notifies(0x20)) {
                event = new JSONObject().put("id", 8).put("type", 2).put("value", number);
            } else if (verb.equals("power") && device.notifies(0x10)) {
                event = new JSONObject().put("id", 6).put("type", 2).put("value", number);
            } else if (verb.equals("button") && device.notifies(0x0F)) {
                event = new JSONObject().put("id", 7).put("type", 1).put("value", number);
            }
            if (event != null) {
                device.client.answers.add(event(device.handle, event));
                sent++;
            }
        }
        log(verb + " " + number + " from " + scanner.name + " sent to " + sent + " open device(s)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log("REQ " + body);
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(body);
            answer = answer(request.optString("method"), request.optJSONObject("params"));
            answer.put("id", request.opt("id"));
        } catch (JSONException e) {
            answer = error(INVALID_PARAMS, e.getMessage());
        }
        answer.put("jsonrpc", "2.0");
        String text = answer.toString();
        log("RES " + text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String method, JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }
        int handle = params.optInt("handle");
        if (method.equals("waitforcaptureevent")) {
            return waitForEvent(handle);
        }
        synchronized (this) {
            switch (method) {
                case "openclient":
                    if (params.optString("appkey").isEmpty() || params.optString("appId").isEmpty()
                            || params.optString("developerId").isEmpty()) {
                        return error(BAD_CREDENTIALS, "incomplete app key");
                    }
                    Client client = new Client(++lastHandle);
                    clients.put(client.handle, client);
                    client.answers.add(event(client.handle, new JSONObject().put("id", 9).put("type", 0)));
                    for (Scanner scanner : scanners.values()) {
                        client.answers.add(event(client.handle, deviceEvent(1, scanner)));
                    }
                    return handleResult(client.handle);
                case "close":
                    if (clients.remove(handle) != null) {
                        devices.values().removeIf(device -> device.client.handle == handle);
                    } else if (devices.remove(handle) == null) {
                        return error(INVALID_PARAMS, "unknown handle " + handle);
                    }
                    return handleResult(handle);
                case "opendevice":
                    Client owner = clients.get(handle);
                    Scanner found = null;
                    for (Scanner scanner : scanners.values()) {
                        if (scanner.guid.equals(params.optString("guid"))) {
                            found = scanner;
                        }
                    }
                    if (owner == null || found == null) {
                        return error(INVALID_PARAMS, "unknown client handle or guid");
                    }
                    OpenDevice device = new OpenDevice(++lastHandle, owner, found);
                    devices.put(device.handle, device);
                    later.schedule(() -> owner.answers.add(event(device.handle, new JSONObject()
                            .put("id", 10).put("type", 4).put("value", UUID.randomUUID().toString()))),
                            OWNERSHIP_DELAY_MS, TimeUnit.MILLISECONDS);
                    return handleResult(device.handle);
                case "getproperty":
                case "setproperty":
                    OpenDevice target = devices.get(handle);
                    if (target == null) {
                        return error(INVALID_PARAMS, "unknown device handle " + handle);
                    }
                    JSONObject property = params.getJSONObject("property");
                    property = method.equals("setproperty") ? target.set(property) : target.get(property);
                    if (property == null) {
                        return error(INVALID_PARAMS, "property never set");
                    }
                    return new JSONObject().put("result", new JSONObject().put("handle", handle)
                            .put("property", property));
                default:
                    return error(METHOD_NOT_FOUND, "unknown method " + method);
            }
        }
    }

    private JSONObject waitForEvent(int handle) {
        Client client;
        synchronized (this) {
            client = clients.get(handle);
        }
        if (client == null) {
            return error(INVALID_PARAMS, "unknown client handle " + handle);
        }
        try {
            JSONObject next = client.answers.poll(waitMillis, TimeUnit.MILLISECONDS);
            return next != null ? next : error(NO_EVENT, "no event");
        } catch (InterruptedException e) {
            return error(NO_EVENT, "no event");
        }
    }

    private static JSONObject handleResult(int handle) {
        return new JSONObject().put("result", new JSONObject().put("handle", handle));
    }

    private static JSONObject event(int handle, JSONObject event) {
        return new JSONObject().put("result", new JSONObject().put("handle", handle).put("event", event));
    }

    private static JSONObject deviceEvent(int id, Scanner scanner) {
        JSONObject device = new JSONObject().put("guid", scanner.guid).put("name", scanner.name)
                .put("type", SCANNER_TYPE);
        return new JSONObject().put("id", id).put("type", 6).put("value", device);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static final class Client {
        final int handle;
        /** Events and errors waiting for the client's next waitforcaptureevent. */
        final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();

        Client(int handle) {
            this.handle = handle;
        }
    }

    private static final class Scanner {
        final String name;
        final String guid;

        Scanner(String name, String guid) {
            this.name = name;
            this.guid = guid;
        }
    }

    private static final class OpenDevice {
        final int handle;
        final Client client;
        final Scanner scanner;
        final Map<Integer, JSONObject> properties = new HashMap<>();
        /** Status of each data source by its id; a source never set is enabled. */
        final Map<Integer, Integer> sources = new HashMap<>();

        OpenDevice(int handle, Client client, Scanner scanner) {
            this.handle = handle;
            this.client = client;
            this.scanner = scanner;
        }

        boolean notifies(int bits) {
            JSONObject notifications = properties.get(PROPERTY_NOTIFICATIONS);
            return notifications != null && (notifications.optInt("value") & bits) != 0;
        }

        JSONObject set(JSONObject property) {
            if (property.getInt("id") == PROPERTY_DATA_SOURCE) {
                JSONObject source = property.getJSONObject("value");
                sources.put(source.getInt("id"), source.getInt("status"));
            }
            properties.put(property.getInt("id"), property);
            return property;
        }

        JSONObject get(JSONObject property) {
            if (property.getInt("id") != PROPERTY_DATA_SOURCE) {
                return properties.get(property.getInt("id"));
            }
            int source = property.getJSONObject("value").getInt("id");
            JSONObject value = new JSONObject().put("id", source)
                    .put("status", sources.getOrDefault(source, STATUS_ENABLED));
            return new JSONObject().put("id", PROPERTY_DATA_SOURCE).put("type", property.getInt("type"))
                    .put("value", value);
        }
    }
}
