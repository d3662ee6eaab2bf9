// Stand-in for the weather service the app asks for the current weather (GET /data/2.5/weather?lat=..
// &lon=..&APPID=..), which can't be reached from these machines: a small HTTP server on 127.0.0.1 that
// answers that request with the reading of the station nearest to lat/lon, taken from a small file
// (stubs/weatherstub/stations.csv), in the JSON shape the real service returns (temperatures in
// kelvin, sunrise/sunset computed for the place and day). The key is not checked. Start it from a
// test (start(0) picks a free port) or run main; point the app at getBaseUrl() by the setting
// named in README.md ("Stand-ins").
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeatherStubServer {

    /** The system property the app reads for the weather service's base URL (see README.md). */
    public static final String URL_PROPERTY = "weather.url";
    /** The stations file, relative to the project folder (the working folder of runs and tests). */
    public static final Path DEFAULT_STATIONS = Paths.get("stubs", "weatherstub", "stations.csv");
    public static final String PATH = "/data/2.5/weather";

    private final HttpServer server;
    private final List<String[]> stations;

    private WeatherStubServer(HttpServer server, List<String[]> stations) {
        this.server = server;
        this.stations = stations;
    }

    /** Starts a server on 127.0.0.1:port (0: any free port) with the default stations file. */
    public static WeatherStubServer start(int port) throws IOException {
        return start(port, DEFAULT_STATIONS);
    }

    public static WeatherStubServer start(int port, Path stationsFile) throws IOException {
        List<String[]> stations = new ArrayList<>();
        for (String line : Files.readAllLines(stationsFile, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                stations.add(line.split(",", -1));
            }
        }
        if (stations.isEmpty()) {
            throw new IOException("no stations in " + stationsFile);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final WeatherStubServer stub = new WeatherStubServer(http, stations);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for the URL_PROPERTY setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (NullPointerException | NumberFormatException e) {
                reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
                return;
            }
            if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
                reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
                return;
            }
            reply(exchange, 200, weather(lat, lon, System.currentTimeMillis() / 1000L));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(Locale.US),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** The reply for a place: the nearest station's reading, in the real service's JSON shape. */
    String weather(double lat, double lon, long now) {
        String[] s = stations.get(0);
        double best = Double.MAX_VALUE;
        for (String[] station : stations) {
            double d = distance(lat, lon, Double.parseDouble(station[2]), Double.parseDouble(station[3]));
            if (d < best) {
                best = d;
                s = station;
            }
        }
        long[] sun = sunriseSunset(lat, lon, now);
        StringBuilder json = new StringBuilder();
        json.append("{\"coord\":{\"lon\":").append(fmt(lon)).append(",\"lat\":").append(fmt(lat)).append("},");
        json.append("\"weather\":[{\"id\":").append(s[4]).append(",\"main\":\"").append(s[5])
                .append("\",\"description\":\"").append(s[6]).append("\",\"icon\":\"").append(s[7]).append("\"}],");
        json.append("\"base\":\"stations\",");
        json.append("\"main\":{\"temp\":").append(s[8]).append(",\"feels_like\":").append(s[8])
                .append(",\"temp_min\":").append(s[9]).append(",\"temp_max\":").append(s[10])
                .append(",\"pressure\":").append(s[11]).append(",\"humidity\":").append(s[12])
                .append(",\"sea_level\":").append(s[11]).append(",\"grnd_level\":").append(s[11]).append("},");
        json.append("\"visibility\":10000,");
        json.append("\"wind\":{\"speed\":").append(s[13]).append(",\"deg\":").append(s[14]).append("},");
        json.append("\"clouds\":{\"all\":").append(s[15]).append("},");
        if (!s[16].isEmpty()) {
            json.append("\"rain\":{\"3h\":").append(s[16]).append("},");
        }
        if (!s[17].isEmpty()) {
            json.append("\"snow\":{\"3h\":").append(s[17]).append("},");
        }
        json.append("\"dt\":").append(now).append(",");
        json.append("\"sys\":{\"type\":1,\"id\":").append(stations.indexOf(s) + 1).append(",\"country\":\"")
                .append(s[1]).append("\",\"sunrise\":").append(sun[0]).append(",\"sunset\":").append(sun[1]).append("},");
        json.append("\"timezone\":0,\"id\":").append(stations.indexOf(s) + 1).append(",\"name\":\"").append(s[0])
                .append("\",\"cod\":200}");
        return json.toString();
    }

    private static String fmt(double value) {
        return String.format(Locale.US, "%.4f", value);
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Sunrise and sunset (unix seconds) on the UTC day of {@code now} at the place, by the sunrise
     * equation; in polar day or night both are 0.
     */
    static long[] sunriseSunset(double lat, double lon, long now) {
        long day = Math.floorDiv(now, 86400L);
        double n = day - 10957.0 + 0.0008;                       // days since J2000.0 (noon)
        double jStar = n - lon / 360.0;
        double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360.0);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180.0 + 102.9372) % 360.0);
        double transit = jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.44));
        double cosDecl = Math.cos(Math.asin(sinDecl));
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(Math.toRadians(lat)) * sinDecl)
                / (Math.cos(Math.toRadians(lat)) * cosDecl);
        if (cosH < -1 || cosH > 1) {
            return new long[]{0L, 0L};
        }
        double h = Math.toDegrees(Math.acos(cosH)) / 360.0;
        // J2000.0 is 2000-01-01 12:00 UTC = unix 946728000
        long rise = Math.round((transit - h) * 86400.0) + 946728000L;
        long set = Math.round((transit + h) * 86400.0) + 946728000L;
        return new long[]{rise, set};
    }

    /** Runs the server until stopped: java weatherstub.WeatherStubServer [port] [stations file]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = args.length > 1 ? Paths.get(args[1]) : DEFAULT_STATIONS;
        WeatherStubServer server = start(port, file);
        System.out.println(URL_PROPERTY + "=" + server.getBaseUrl());
    }
}
