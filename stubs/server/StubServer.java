// Stand-in for the servers that the app reaches and that can't be had here: the campaign server
// (the multipart upload and the guest avatar), Google's reverse geocoder (the nearest place of
// places.tsv) and Facebook's profile pictures. Run from the project's root as
//   java stubs/server/StubServer.java [upload folder]
// It listens on 127.0.0.1, port 80 for http and 443 for https with the self-signed certificate in
// stub.p12; the hosts file beside it points the URLs' names at this machine.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final Path DIR = Path.of("stubs", "server");
    private static final String[] PARTS = {"fbid", "fbname", "location", "thumbnail", "video"};
    private static final String[] FILE_PARTS = {"thumbnail", "video"};
    private static final String[] TYPES = {"route", "administrative_area_level_3", "administrative_area_level_1", "country", "postal_code"};
    /** How far a place may be, in kilometres, to be the answer. */
    private static final double NEAR_KM = 10;

    private static Path sUploads;
    private static int sLastVid;

    public static void main(String[] args) throws Exception {
        sUploads = Path.of(args.length > 0 ? args[0] : "target/stub-uploads");
        Files.createDirectories(sUploads);
        try (var entries = Files.list(sUploads)) {
            sLastVid = (int) entries.count();
        }

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StubServer::handle);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("stub.p12").toFile())) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.start();
        System.out.println("stub server: http 80, https 443, uploads in " + sUploads.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            // Only the latlng parameter is read in this stub, so a key, a language or an address
            // query changes nothing, while Google's geocoder uses address for forward lookups and
            // language for the names it returns.
            if (path.equals("/maps/api/geocode/json")) {
                send(exchange, 200, "application/json; charset=utf-8", geocode(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/images/avatar_guest.jpg") || path.matches("/[^/]+/picture")) {
                send(exchange, 200, "image/jpeg", Files.readAllBytes(DIR.resolve("avatar.jpg")));
            } else if (path.equals("/api/upload.ashx") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, "application/json; charset=utf-8", upload(exchange).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Google's answer for the place of places.tsv nearest to the query's latlng. */
    static String geocode(String query) throws IOException {
        double lat, lng;
        try {
            String latlng = query.replaceAll(".*(^|&)latlng=([^&]*).*", "$2");
            String[] parts = latlng.split(",");
            lat = Double.parseDouble(parts[0]);
            lng = Double.parseDouble(parts[1]);
        } catch (RuntimeException e) {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        String[] nearest = null;
        double nearestKm = NEAR_KM;
        for (String line : Files.readAllLines(DIR.resolve("places.tsv"))) {
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            String[] place = line.split("\t");
            double km = distanceKm(lat, lng, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        if (nearest == null) {
            return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        }
        StringBuilder components = new StringBuilder();
        StringBuilder address = new StringBuilder();
        for (int i = 2; i < nearest.length; i++) {
            String name = json(nearest[i]);
            components.append(i > 2 ? "," : "").append("{\"long_name\":").append(name).append(",\"short_name\":").append(name)
                    .append(",\"types\":[\"").append(TYPES[i - 2]).append("\"]}");
            address.insert(0, nearest[i]);
        }
        // This stub gives at most one result, holding only address_components and
        // formatted_address, whereas Google's results also carry geometry, place_id and types, and
        // a point can get several results.
        return "{\"results\":[{\"address_components\":[" + components + "],\"formatted_address\":" + json(address.toString())
                + "}],\"status\":\"OK\"}";
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Stores the upload's parts in a new folder named by its vid, or says which part is wanting. */
    static synchronized String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return "{\"RS\":\"not a multipart form\"}";
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, byte[]> parts = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary);
        for (String name : PARTS) {
            if (!parts.containsKey(name)) {
                return "{\"RS\":" + json(name + " is missing") + "}";
            }
        }
        for (String name : FILE_PARTS) {
            if (parts.get(name).length == 0) {
                return "{\"RS\":" + json(name + " is empty") + "}";
            }
        }
        String vid = String.valueOf(++sLastVid);
        Path folder = Files.createDirectories(sUploads.resolve(vid));
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            Files.write(folder.resolve(part.getKey()), part.getValue());
        }
        return "{\"RS\":\"OK\",\"vid\":\"" + vid + "\"}";
    }

    /** The parts of a multipart/form-data body by their names. */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int at = indexOf(body, delimiter, 0); at >= 0; at = indexOf(body, delimiter, at + delimiter.length)) {
            marks.add(at);
        }
        for (int i = 0; i + 1 < marks.size(); i++) {
            int start = marks.get(i) + delimiter.length + 2;
            int end = marks.get(i + 1) - 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                continue;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*[Cc]ontent-[Dd]isposition:[^\r\n]*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = new byte[end - headerEnd - 4];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
