/*
 * Stand-in for the three web services that the app calls at fixed https addresses, none of which
 * is reachable here: the forecast (api.open-meteo.com/v1/forecast), the place search
 * (geocoding-api.open-meteo.com/v1/search) and the map pictures (maps.example/map.php).
 * It serves HTTPS on 127.0.0.1:443 with the key store that the build makes; the tests reach it
 * through -Djdk.net.hosts.file=stubs/hosts and that store as trust store, so the app's
 * addresses stay as they are. JDK only:
 *
 *     java stubs/services/WebServices.java STORE PASSWORD [PLACES]
 *
 * Forecast rule: a place is rainy when floor(latitude + longitude) is even, dry when it is odd
 * (Lübeck 53.8655 + 10.6877 = 64.55: rainy; Berlin 52.52 + 13.405 = 65.9: dry). A rainy place has
 * a precipitation_probability of 55 to 94 % every hour, precipitation above 0 mm and a rain
 * weather_code (61, or 63 from 80 %); a dry place 0 to 24 %, 0 mm and code 0, 2 or 3. Temperature
 * falls with the latitude and follows the hour of the day; day is six hours either side of the
 * solar noon, 12:00 less longitude / 15 in UTC. All times are UTC (timezone is ignored).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServices {

    static List<String[]> places = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (String line : Files.readAllLines(Path.of(args.length > 2 ? args[2] : "stubs/services/places.csv"))) {
            if (!line.isBlank()) places.add(line.split(";"));
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/forecast", ex -> answer(ex, WebServices::forecast));
        server.createContext("/v1/search", ex -> answer(ex, WebServices::search));
        server.createContext("/map.php", ex -> answer(ex, WebServices::map));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("web-service stand-in on https://127.0.0.1:443");
    }

    /** A bad request: HTTP 400 with a JSON reason. */
    static class Bad extends Exception {
        Bad(String reason) { super(reason); }
    }

    record Reply(String type, byte[] body) {}

    interface Handler { Reply handle(Map<String, String> q) throws Exception; }

    static void answer(HttpExchange ex, Handler h) {
        int status = 200;
        Reply r;
        try {
            r = h.handle(query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            status = e instanceof Bad ? 400 : 500;
            r = json("{\"error\":true,\"reason\":" + str(String.valueOf(e.getMessage())) + "}");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(status, r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static double number(Map<String, String> q, String name, double min, double max) throws Bad {
        String v = q.get(name);
        if (v == null) throw new Bad("Parameter '" + name + "' is required");
        try {
            double d = Double.parseDouble(v);
            if (d >= min && d <= max) return d;
        } catch (NumberFormatException ignored) {}
        throw new Bad("Parameter '" + name + "' must be a number from " + min + " to " + max);
    }

    static int integer(Map<String, String> q, String name, int dflt, int min, int max) throws Bad {
        return q.containsKey(name) ? (int) number(q, name, min, max) : dflt;
    }

    // ====== forecast ======

    static Reply forecast(Map<String, String> q) throws Bad {
        double lat = number(q, "latitude", -90, 90), lon = number(q, "longitude", -180, 180);
        int days = integer(q, "forecast_days", 7, 1, 16);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDate today = now.toLocalDate();
        // Unlike the real forecast service, which gives times and utc_offset_seconds in the zone
        // that the timezone parameter asks for, this stub always answers GMT with an offset of 0.
        StringBuilder sb = new StringBuilder("{\"latitude\":" + lat + ",\"longitude\":" + lon
                + ",\"timezone\":\"GMT\",\"utc_offset_seconds\":0");
        if (q.containsKey("current")) {
            LocalDateTime at = now.truncatedTo(ChronoUnit.MINUTES).withMinute(now.getMinute() / 15 * 15);
            sb.append(",\"current\":{\"time\":").append(str(time(at))).append(",\"interval\":900");
            for (String f : fields(q, "current")) sb.append(',').append(str(f)).append(':').append(hourly(f, lat, lon, at));
            sb.append('}');
        }
        if (q.containsKey("hourly")) {
            List<LocalDateTime> hours = new ArrayList<>();
            for (int i = 0; i < days * 24; i++) hours.add(today.atStartOfDay().plusHours(i));
            sb.append(",\"hourly\":{\"time\":[");
            for (int i = 0; i < hours.size(); i++) sb.append(i > 0 ? "," : "").append(str(time(hours.get(i))));
            sb.append(']');
            for (String f : fields(q, "hourly")) {
                sb.append(',').append(str(f)).append(":[");
                for (int i = 0; i < hours.size(); i++) sb.append(i > 0 ? "," : "").append(hourly(f, lat, lon, hours.get(i)));
                sb.append(']');
            }
            sb.append('}');
        }
        if (q.containsKey("daily")) {
            sb.append(",\"daily\":{\"time\":[");
            for (int d = 0; d < days; d++) sb.append(d > 0 ? "," : "").append(str(today.plusDays(d).toString()));
            sb.append(']');
            for (String f : fields(q, "daily")) {
                sb.append(',').append(str(f)).append(":[");
                for (int d = 0; d < days; d++) sb.append(d > 0 ? "," : "").append(daily(f, lat, lon, today.plusDays(d)));
                sb.append(']');
            }
            sb.append('}');
        }
        return json(sb.append('}').toString());
    }

    static String[] fields(Map<String, String> q, String name) {
        return q.get(name).isEmpty() ? new String[0] : q.get(name).split(",");
    }

    static boolean rainy(double lat, double lon) {
        return Math.floorMod((long) Math.floor(lat + lon), 2) == 0;
    }

    /** Solar noon in UTC hours; day is six hours either side of it. */
    static double noon(double lon) {
        return 12 - lon / 15;
    }

    static int probability(double lat, double lon, int hour) {
        return rainy(lat, lon) ? 55 + Math.floorMod(hour * 7 + (int) Math.abs(lat * 10), 40)
                : Math.floorMod(hour * 3 + (int) Math.abs(lon * 10), 25);
    }

    static double temperature(double lat, double lon, double hour) {
        return 28 - 0.45 * Math.abs(lat) + 0.1 * lon + 5 * Math.sin(2 * Math.PI * (hour - 9) / 24);
    }

    static double wind(double lat, double lon, double hour) {
        return 8 + (Math.abs(lat) + Math.abs(lon)) % 10 + 3 * Math.sin(2 * Math.PI * hour / 24);
    }

    /** One value of a current or hourly field at the given time. */
    static String hourly(String f, double lat, double lon, LocalDateTime t) throws Bad {
        int hour = t.getHour();
        double h = hour + t.getMinute() / 60.0;
        int prob = probability(lat, lon, hour);
        boolean day = Math.abs(h - noon(lon)) < 6;
        switch (f) {
            case "temperature_2m": return one(temperature(lat, lon, h));
            case "apparent_temperature": return one(temperature(lat, lon, h) - 2 - wind(lat, lon, h) / 10);
            case "is_day": return day ? "1" : "0";
            case "precipitation_probability": return Integer.toString(prob);
            case "precipitation": return rainy(lat, lon) ? one(0.2 + prob / 100.0 * 1.5) : "0.0";
            case "weather_code": return Integer.toString(code(lat, lon, prob));
            case "relative_humidity_2m": return Integer.toString(rainy(lat, lon) ? 85 + hour % 10 : 50 + hour * 2 % 20);
            case "wind_speed_10m": return one(wind(lat, lon, h));
            case "wind_gusts_10m": return one(wind(lat, lon, h) * 1.8);
            case "uv_index":
                return day ? one(6 * Math.cos(Math.PI * (h - noon(lon)) / 12) * (rainy(lat, lon) ? 0.4 : 1)) : "0.0";
            default: throw new Bad("Unknown variable '" + f + "'");
        }
    }

    static int code(double lat, double lon, int prob) {
        if (rainy(lat, lon)) return prob >= 80 ? 63 : 61;
        return prob < 8 ? 0 : prob < 16 ? 2 : 3;
    }

    /** One value of a daily field for the given day, taken from its hours. */
    static String daily(String f, double lat, double lon, LocalDate d) throws Bad {
        switch (f) {
            // Real sunrise and sunset shift with latitude and season; here they depend only on
            // longitude, so every place on one meridian gets the same twelve-hour day on every
            // date.
            case "sunrise": return str(time(d.atStartOfDay().plusMinutes(Math.round((noon(lon) - 6) * 60))));
            case "sunset": return str(time(d.atStartOfDay().plusMinutes(Math.round((noon(lon) + 6) * 60))));
            case "weather_code": case "temperature_2m_max": case "precipitation_probability_max":
            case "uv_index_max": case "precipitation_sum": case "temperature_2m_min": break;
            default: throw new Bad("Unknown variable '" + f + "'");
        }
        String of = f.replaceAll("_(max|min|sum)$", "");
        double max = -Double.MAX_VALUE, min = Double.MAX_VALUE, sum = 0;
        for (int hour = 0; hour < 24; hour++) {
            double v = Double.parseDouble(hourly(of, lat, lon, d.atStartOfDay().plusHours(hour)));
            max = Math.max(max, v); min = Math.min(min, v); sum += v;
        }
        if (f.endsWith("_min")) return one(min);
        if (f.endsWith("_sum")) return one(sum);
        return f.equals("weather_code") || f.equals("precipitation_probability_max") ? Integer.toString((int) max) : one(max);
    }

    static String time(LocalDateTime t) {
        return t.truncatedTo(ChronoUnit.MINUTES).toString().substring(0, 16);
    }

    static String one(double d) {
        return String.format(Locale.US, "%.1f", Math.round(d * 10) / 10.0);
    }

    // ====== place search ======

    static Reply search(Map<String, String> q) throws Bad {
        String name = q.get("name");
        // Unlike the real place search, which returns no results for a one-character name, this
        // stub matches a single letter against the start of every place name.
        if (name == null || name.isBlank()) throw new Bad("Parameter 'name' is required");
        int count = integer(q, "count", 10, 1, 100);
        String prefix = name.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        int found = 0;
        for (String[] p : places) {
            if (found == count) break;
            if (!p[0].toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            // Every result is given the country Deutschland, whatever its coordinates, and none of
            // the other fields that the real place search adds to each result, such as its id,
            // time zone or population.
            sb.append(found++ > 0 ? "," : "").append("{\"name\":").append(str(p[0]))
                    .append(",\"latitude\":").append(p[1]).append(",\"longitude\":").append(p[2])
                    .append(",\"country\":\"Deutschland\"}");
        }
        return json(found == 0 ? "{}" : "{\"results\":[" + sb + "]}");
    }

    // ====== map pictures ======

    static Reply map(Map<String, String> q) throws Exception {
        String type = q.getOrDefault("type", "");
        int k = List.of("regen", "wolken", "wind", "temp").indexOf(type);
        if (k < 0) throw new Bad("Unknown map type '" + type + "'");
        double lat = number(q, "lat", -90, 90), lon = number(q, "lon", -180, 180);
        int w = (int) number(q, "w", 16, 4096), h = (int) number(q, "h", 16, 4096);
        boolean light = "1".equals(q.get("light"));
        Integer frame = q.containsKey("f") ? integer(q, "f", 0, -24, 24) : null;

        Color[] dark = { new Color(0x1E3A8A), new Color(0x374151), new Color(0x065F46), new Color(0x9A3412) };
        Color[] bright = { new Color(0xBFDBFE), new Color(0xE5E7EB), new Color(0xA7F3D0), new Color(0xFED7AA) };
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(light ? bright[k] : dark[k]);
        g.fillRect(0, 0, w, h);
        // A cell that moves from frame to frame, so that an animation shows its frames change.
        int step = frame == null ? 0 : frame + 3;
        g.setColor(light ? dark[k] : bright[k]);
        g.fillOval(w / 2 - h / 4 + step * w / 16, h / 4, h / 2, h / 2);
        g.setColor(light ? Color.BLACK : Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 9)));
        g.drawString(type.toUpperCase(Locale.ROOT), w / 20, h / 6);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, h / 14)));
        g.drawString(String.format(Locale.US, "%.3f, %.3f", lat, lon), w / 20, h - h / 8);
        if (frame != null) g.drawString("Bild " + frame, w / 20, h / 6 + h / 9);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply("image/png", png.toByteArray());
    }

    // ====== JSON ======

    static Reply json(String s) {
        return new Reply("application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
