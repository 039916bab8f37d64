/*
 * Stand-in for the app's server, which can't be reached from here: a small HTTP server that keeps
 * its data in memory, seeded from stubs/server/seed.json (reviews of numbers and each country's
 * emergency numbers). The app reaches it through the Volley stand-in's "whocalled.server"
 * setting. Start it with
 *   mvn -q compile exec:java -Dexec.mainClass=server.StubServer -Dexec.args=8080
 * The latest app build that /GetLatestVersion names is the system property whocalled.latestBuild.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    private static final Map<String, String[]> REQUIRED_FIELDS = Map.of(
            "/Checkbox", new String[]{"type", "where", "database_version", "device_id"},
            "/Call", new String[]{"caller", "type", "duration_second", "country", "database_version", "device_id"},
            "/send_message", new String[]{"message", "device_id"},
            "/Review", new String[]{"number", "category", "country", "device_id"});

    private final HttpServer http;
    private final List<JsonObject> reviews = new ArrayList<>();
    private final JsonObject emergencyNumbers;
    private final Map<String, List<Map<String, String>>> posts = new HashMap<>();
    private int nextReviewId = 1;

    private StubServer(int port, String seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get(seedFile))).getAsJsonObject();
        for (JsonElement review : seed.getAsJsonArray("reviews")) {
            reviews.add(review.getAsJsonObject());
        }
        emergencyNumbers = seed.getAsJsonObject("emergency_numbers");
        // Binds to the loopback address only, so just clients on this machine can connect, unlike
        // the app's real server, which devices reach over the network.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port, String seedFile) throws IOException {
        return new StubServer(port, seedFile);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("Stand-in server on http://localhost:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The forms posted to a path, oldest first.
     */
    public synchronized List<Map<String, String>> posted(String path) {
        return new ArrayList<>(posts.getOrDefault(path, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String body;
        if (path.equals("/getDatabaseCommunity")) {
            body = Base64.getEncoder().encodeToString(communityList().toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/GetLatestVersion")) {
            JsonObject version = new JsonObject();
            version.addProperty("build", System.getProperty("whocalled.latestBuild", "1.0.5"));
            version.addProperty("msg", "A new version of the app is available.");
            version.addProperty("url", "https://www.app-vendor.example/en/download");
            body = version.toString();
        } else if (REQUIRED_FIELDS.containsKey(path) && exchange.getRequestMethod().equals("POST")) {
            body = post(path, readForm(exchange)).toString();
        } else if (parts.length == 4 && parts[1].equals("number")) {
            body = numberInfo(parts[2], parts[3]).toString();
        } else if (parts.length == 3 && parts[1].equals("emergency_numbers")) {
            body = emergency(parts[2]).toString();
        } else {
            send(exchange, 404, "{\"status\":\"0\",\"msg\":\"Unknown path " + path + "\"}");
            return;
        }
        send(exchange, 200, body);
    }

    private JsonObject post(String path, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        for (String field : REQUIRED_FIELDS.get(path)) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                answer.addProperty("status", "0");
                answer.addProperty("msg", "Missing field: " + field);
                return answer;
            }
        }
        posts.computeIfAbsent(path, p -> new ArrayList<>()).add(form);
        answer.addProperty("status", "1");
        if (path.equals("/Review")) {
            JsonObject review = new Gson().toJsonTree(form).getAsJsonObject();
            review.addProperty("international", international(form.get("number"), form.get("country")));
            review.addProperty("timecreate", String.valueOf(System.currentTimeMillis()));
            if (!review.has("type")) {
                review.addProperty("type", "0");
            }
            review.addProperty("id", String.valueOf(nextReviewId++));
            reviews.add(review);
            JsonObject msg = new JsonObject();
            msg.add("id", review.get("id"));
            answer.add("msg", msg);
        }
        return answer;
    }

    /**
     * Every reviewed number with its vote counts: the rating is the type with most votes (ties go
     * to safe, then spam), the category average is the rounded mean of the reviews' categories
     * and the company the latest one given.
     */
    private JsonArray communityList() {
        Map<String, List<JsonObject>> byNumber = new LinkedHashMap<>();
        for (JsonObject review : reviews) {
            byNumber.computeIfAbsent(review.get("international").getAsString(), n -> new ArrayList<>()).add(review);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> entry : byNumber.entrySet()) {
            int[] votes = new int[3];
            int categorySum = 0;
            String company = "";
            for (JsonObject review : entry.getValue()) {
                votes[Integer.parseInt(review.get("type").getAsString())]++;
                categorySum += Integer.parseInt(review.get("category").getAsString());
                if (review.has("company") && !review.get("company").getAsString().isEmpty()) {
                    company = review.get("company").getAsString();
                }
            }
            int rating = votes[1] >= votes[2] && votes[1] >= votes[0] ? 1 : votes[2] >= votes[0] ? 2 : 0;
            JsonObject number = new JsonObject();
            number.addProperty("international", entry.getKey());
            number.addProperty("count", entry.getValue().size());
            number.addProperty("positive_count", votes[1]);
            number.addProperty("negative_count", votes[2]);
            number.addProperty("neutral_count", votes[0]);
            number.addProperty("category_average", Math.round((float) categorySum / entry.getValue().size()));
            number.addProperty("company", company);
            number.addProperty("rating", rating);
            list.add(number);
        }
        return list;
    }

    private JsonObject numberInfo(String national, String iso) {
        String international = international(national, iso);
        JsonArray found = new JsonArray();
        for (JsonObject review : reviews) {
            if (review.get("international").getAsString().equals(international)) {
                found.add(review);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("success", found.size() > 0 ? "true" : "false");
        info.addProperty("international", international);
        info.add("reviews", found);
        return info;
    }

    private JsonObject emergency(String iso) {
        JsonObject answer = new JsonObject();
        JsonArray numbers = emergencyNumbers.getAsJsonArray(iso.toUpperCase());
        answer.addProperty("status", numbers == null ? "0" : "1");
        answer.addProperty("msg", numbers == null ? "No emergency numbers are known for " + iso + "." : "");
        if (numbers != null) {
            answer.add("emergencyInfos", numbers);
        }
        return answer;
    }

    /**
     * A national number and its country in international form, "+33612345678"; the number as it
     * came when libphonenumber can't read it.
     */
    private static String international(String national, String iso) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(national, iso.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            return national;
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
