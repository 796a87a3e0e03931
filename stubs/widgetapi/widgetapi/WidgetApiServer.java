/*
 * Stand-in for the widget API server behind https://weatherapp.example, which can't be had here.
 * It serves HTTPS on 127.0.0.1:443 with the certificate that the build makes (system properties
 * widgetapi.keystore and widgetapi.password) and computes every answer from a forecast file and
 * the request. The file is CSV, one line per place and hour from the current hour on: place name,
 * latitude, longitude, condition (clear, cloudy, rain, storm, snow, fog), temperature, apparent
 * temperature, wind km/h, precipitation probability %, precipitation mm.
 *   GET /api/widget?lat&lng&locale       the widget JSON for the place nearest to lat/lng
 *   GET /tiles/base/z/x/y.png            a 256x256 map tile in a plain map colour
 *   GET /tiles/radar/z/x/y.png           a 256x256 radar tile, coloured by the precipitation now
 *                                        at the place nearest the tile's centre
 */
package widgetapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups the forecast lines by place name, in file order, into places whose first hour stands for
 * now, then routes each request by its path. The widget JSON and the radar tiles both use the
 * place nearest a point, measured as a flat distance with longitude scaled by the cosine of the
 * mean latitude. The JSON labels each hour from the local clock's current hour. Its rain alert
 * comes from hours 0 to 2: raining, soon or dry. It also names the zoom-8 Web Mercator tile that
 * holds the point, with the point's fractional position inside that tile. A radar tile's colour
 * steps at 0, 1 and 5 mm.
 */
public final class WidgetApiServer {
    private static final String SITE = "https://weatherapp.example";
    private static final int RADAR_ZOOM = 8;
    private static final int TILE_SIZE = 256;
    private static final Pattern TILE_PATH = Pattern.compile("/tiles/(base|radar)/(\\d+)/(\\d+)/(\\d+)\\.png");

    private static final class Hour {
        String condition;
        double temp, apparentTemp, windSpeed, precipProb, precipMm;
    }

    private static final class Place {
        String name;
        double lat, lng;
        final List<Hour> hours = new ArrayList<>();
    }

    private final List<Place> places;

    private WidgetApiServer(List<Place> places) {
        this.places = places;
    }

    /** Reads the forecast file and serves it on 127.0.0.1:443 until the caller stops the server. */
    public static HttpsServer start(Path forecast) throws IOException, GeneralSecurityException {
        WidgetApiServer api = new WidgetApiServer(readForecast(forecast));
        char[] password = System.getProperty("widgetapi.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("widgetapi.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    private static List<Place> readForecast(Path file) throws IOException {
        Map<String, Place> byName = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            String[] f = line.split(",");
            Place place = byName.computeIfAbsent(f[0].trim(), name -> {
                Place p = new Place();
                p.name = name;
                p.lat = Double.parseDouble(f[1].trim());
                p.lng = Double.parseDouble(f[2].trim());
                return p;
            });
            Hour h = new Hour();
            h.condition = f[3].trim();
            h.temp = Double.parseDouble(f[4].trim());
            h.apparentTemp = Double.parseDouble(f[5].trim());
            h.windSpeed = Double.parseDouble(f[6].trim());
            h.precipProb = Double.parseDouble(f[7].trim());
            h.precipMm = Double.parseDouble(f[8].trim());
            place.hours.add(h);
        }
        return new ArrayList<>(byName.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher tile = TILE_PATH.matcher(path);
        try {
            if (path.equals("/api/widget")) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                double lat, lng;
                try {
                    lat = Double.parseDouble(query.get("lat"));
                    lng = Double.parseDouble(query.get("lng"));
                } catch (NullPointerException | NumberFormatException e) {
                    send(exchange, 400, "text/plain", "lat and lng are required numbers".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String body = widgetJson(lat, lng, query.getOrDefault("locale", "es")).toString();
                send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if (tile.matches()) {
                int z = Integer.parseInt(tile.group(2));
                int x = Integer.parseInt(tile.group(3));
                int y = Integer.parseInt(tile.group(4));
                send(exchange, 200, "image/png", tilePng(tile.group(1).equals("radar"), z, x, y));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject widgetJson(double lat, double lng, String locale) throws JSONException {
        Place place = nearest(lat, lng);
        Hour now = place.hours.get(0);
        JSONObject json = new JSONObject();
        json.put("locationName", place.name);

        JSONObject current = new JSONObject();
        current.put("emoji", emoji(now.condition));
        current.put("temp", now.temp);
        current.put("apparentTemp", now.apparentTemp);
        current.put("windSpeed", now.windSpeed);
        json.put("current", current);

        JSONArray hourly = new JSONArray();
        int firstHour = LocalTime.now().getHour();
        for (int i = 0; i < place.hours.size(); i++) {
            Hour h = place.hours.get(i);
            JSONObject entry = new JSONObject();
            entry.put("hour", String.format(Locale.US, "%02d:00", (firstHour + i) % 24));
            entry.put("emoji", emoji(h.condition));
            entry.put("temp", h.temp);
            entry.put("precipProb", h.precipProb);
            hourly.put(entry);
        }
        json.put("hourly", hourly);

        boolean english = "en".equals(locale);
        JSONObject rain = new JSONObject();
        if (now.precipMm > 0) {
            rain.put("status", "raining");
            rain.put("label", english ? "Raining now" : "Lloviendo ahora");
        } else if (rainWithin(place, 1, 2)) {
            rain.put("status", "soon");
            rain.put("label", english ? "Rain within 2h" : "Lluvia en menos de 2h");
        } else {
            rain.put("status", "dry");
            rain.put("label", english ? "No rain (2h)" : "Sin lluvia (2h)");
        }
        json.put("rainAlert", rain);

        String coords = String.format(Locale.US, "lat=%.4f&lng=%.4f", lat, lng);
        json.put("deepLinkWeather", SITE + "/?" + coords);
        json.put("deepLinkRadar", SITE + "/radar?" + coords);

        // Web Mercator tile of the point at RADAR_ZOOM; the fractions place the point inside it.
        double n = 1 << RADAR_ZOOM;
        double tx = (lng + 180) / 360 * n;
        double latRad = Math.toRadians(lat);
        double ty = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n;
        String tilePath = "/" + RADAR_ZOOM + "/" + (int) Math.floor(tx) + "/" + (int) Math.floor(ty) + ".png";
        JSONObject radar = new JSONObject();
        radar.put("baseTileUrl", SITE + "/tiles/base" + tilePath);
        radar.put("radarTileUrl", SITE + "/tiles/radar" + tilePath);
        radar.put("markerX", tx - Math.floor(tx));
        radar.put("markerY", ty - Math.floor(ty));
        long nowSeconds = Instant.now().getEpochSecond();
        radar.put("frameTime", nowSeconds - nowSeconds % 600);
        json.put("radar", radar);
        return json;
    }

    private static boolean rainWithin(Place place, int from, int to) {
        for (int i = from; i <= to && i < place.hours.size(); i++) {
            if (place.hours.get(i).precipMm > 0) return true;
        }
        return false;
    }

    private byte[] tilePng(boolean radar, int z, int x, int y) throws IOException {
        Color color = new Color(0xE5, 0xE7, 0xD8);
        if (radar) {
            double n = 1 << z;
            double lng = (x + 0.5) / n * 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 0.5) / n))));
            double mm = nearest(lat, lng).hours.get(0).precipMm;
            if (mm <= 0) color = new Color(0, 0, 0, 0);
            else if (mm < 1) color = new Color(0x7D, 0xD3, 0xFC, 140);
            else if (mm < 5) color = new Color(0x25, 0x63, 0xEB, 160);
            else color = new Color(0x7C, 0x3A, 0xED, 180);
        }
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < TILE_SIZE; py++) {
            for (int px = 0; px < TILE_SIZE; px++) image.setRGB(px, py, color.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private Place nearest(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double dx = (p.lng - lng) * Math.cos(Math.toRadians((p.lat + lat) / 2));
            double dy = p.lat - lat;
            double distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = p;
            }
        }
        return best;
    }

    private static String emoji(String condition) {
        switch (condition) {
            case "clear": return "☀️";
            case "cloudy": return "☁️";
            case "rain": return "🌧️";
            case "storm": return "⛈️";
            case "snow": return "❄️";
            case "fog": return "🌫️";
            default: return "🌤️";
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
