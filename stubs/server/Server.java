// Stand-in for the app's back end (its PHP scripts can't be had) on port 80, and for Facebook's
// Graph API sign-in (/me) over HTTPS on port 443. Data is kept in memory; each request line is
// logged to requests.log. Run by stubs/start: java Server.java <keystore.p12>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final double NEAR_KM = 10;
    static final String[] FLOWS = {"", "Slow Moving Traffic", "Heavy Traffic", "Stationary Traffic"};
    static final String[] CAUSES = {"", "Volume of traffic", "Accident", "Roadworks"};
    static final String[] DELAYS = {"", "Delay under 15 minutes", "Delay of 15 to 30 minutes", "Delay over 30 minutes"};
    static final String[] DAYS = {"mon", "tue", "wed", "thur", "fri", "sat", "sun"};

    static final List<Map<String, String>> users = new ArrayList<>();
    static final List<Map<String, String>> reports = new ArrayList<>();
    static final Map<String, Map<String, String>> routes = new LinkedHashMap<>();
    static final Map<String, List<double[]>> routePoints = new HashMap<>();
    static final Map<String, Map<String, String>> settings = new HashMap<>();
    static final Map<String, Map<String, String>> notifications = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> graphUsers = new HashMap<>();
    static final Set<String> pushIds = new HashSet<>();
    static int lastId = 0;

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", Server::handle);
        http.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Server::handle);
        https.start();
        System.out.println("server: listening on 80 and 443");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
        try (FileWriter log = new FileWriter("requests.log", true)) {
            log.write(line + "\n");
        }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            body = answer(path.substring(path.lastIndexOf('/') + 1), q);
        } catch (RuntimeException e) {
            status = 400;
            body = "error: " + e.getMessage();
        }
        if (body == null) {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String script, Map<String, String> q) {
        switch (script) {
            case "pushnoteandroid.php": {
                String regId = q.getOrDefault("regId", "");
                if (regId.isEmpty()) {
                    return "failed: no regId";
                }
                pushIds.add(regId);
                return "ok";
            }
            case "register.php": {
                String email = q.getOrDefault("email", "").trim();
                String failed = "";
                if (email.isEmpty()) {
                    failed = "Please enter an email address";
                } else if (userBy("email", email) != null) {
                    failed = "That email address is already registered";
                } else {
                    Map<String, String> u = newUser(q.get("uid"));
                    u.put("email", email);
                    u.put("password", q.getOrDefault("password", ""));
                }
                return "{\"user\":[" + json("failed", failed) + "]}";
            }
            case "login.php": {
                Map<String, String> u = userBy("email", q.getOrDefault("email", "").trim());
                if (u == null || !q.getOrDefault("password", "").equals(u.get("password"))) {
                    return "{\"user\":[]}";
                }
                u.put("uid", q.getOrDefault("uid", ""));
                return "{\"user\":[" + json("id", u.get("id")) + "]}";
            }
            case "get_password.php": {
                Map<String, String> u = userBy("email", q.getOrDefault("txtEmail", "").trim());
                System.out.println(u == null ? "get_password: no account for " + q.get("txtEmail")
                        : "get_password: reminder mailed to " + u.get("email"));
                return "";
            }
            case "facebook.php": {
                String fbid = q.getOrDefault("fbid", "");
                if (fbid.isEmpty() || fbid.equals("null")) {
                    return "{\"user\":[]}";
                }
                Map<String, String> u = userBy("fbid", fbid);
                if (u == null) {
                    u = newUser(q.get("uid"));
                    u.put("fbid", fbid);
                    u.put("email", q.getOrDefault("email", ""));
                    u.put("name", q.getOrDefault("name", "") + " " + q.getOrDefault("surname", ""));
                }
                return "{\"user\":[" + json("id", u.get("id")) + "]}";
            }
            case "traffic.php": {
                int flow = Integer.parseInt(q.get("flow"));
                Map<String, String> r = new HashMap<>();
                r.put("user", q.get("id"));
                r.put("lat", q.get("lat"));
                r.put("lng", q.get("lng"));
                r.put("title", FLOWS[flow]);
                r.put("summary", CAUSES[q.get("cause").charAt(0) - '0']);
                r.put("detail", DELAYS[Integer.parseInt(q.get("delay"))]);
                r.put("type", String.valueOf(4 - flow));
                reports.add(r);
                return "";
            }
            case "reports.php":
            case "feeds.php": {
                double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
                List<String> rows = new ArrayList<>();
                for (Map<String, String> r : reports) {
                    if (km(lat, lng, Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng"))) <= NEAR_KM) {
                        rows.add(script.equals("feeds.php")
                                ? json("title", r.get("title"), "summary", r.get("summary"), "detail", r.get("detail")).replace("}", ",\"type\":" + r.get("type") + "}")
                                : json("lat", r.get("lat"), "lng", r.get("lng"), "title", r.get("title")));
                    }
                }
                return "{\"" + (script.equals("feeds.php") ? "feeds" : "reports") + "\":" + rows + "}";
            }
            case "routereports.php": {
                List<String> rows = new ArrayList<>();
                for (Map<String, String> r : reports) {
                    double lat = Double.parseDouble(r.get("lat")), lng = Double.parseDouble(r.get("lng"));
                    for (double[] p : routePoints.getOrDefault(q.get("route"), List.of())) {
                        if (km(lat, lng, p[0], p[1]) <= NEAR_KM) {
                            rows.add(json("lat", r.get("lat"), "lng", r.get("lng"), "title", r.get("title")));
                            break;
                        }
                    }
                }
                return "{\"reports\":" + rows + "}";
            }
            case "routeedit.php": {
                String id = q.getOrDefault("route", "0");
                Map<String, String> route = routes.get(id);
                if (route == null || !route.get("user").equals(q.get("id"))) {
                    id = String.valueOf(++lastId);
                    route = new HashMap<>();
                    route.put("id", id);
                    route.put("user", q.getOrDefault("id", ""));
                    routes.put(id, route);
                }
                route.put("name", q.getOrDefault("name", ""));
                String locs = q.getOrDefault("locs", "").replace("BRACO", "{").replace("BRACC", "}").replace("QUOTE", "\"");
                List<double[]> points = new ArrayList<>();
                Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(locs);
                while (m.find()) {
                    points.add(new double[] {number(m.group(1), "lat"), number(m.group(1), "lng")});
                }
                routePoints.put(id, points);
                return "ok";
            }
            case "routes.php": {
                List<String> rows = new ArrayList<>();
                for (Map<String, String> r : routes.values()) {
                    if (r.get("user").equals(q.get("id"))) {
                        rows.add(json("id", r.get("id"), "name", r.get("name")));
                    }
                }
                return "{\"routes\":" + rows + "}";
            }
            case "routedelete.php": {
                Map<String, String> r = routes.get(q.get("route"));
                if (r != null && r.get("user").equals(q.get("id"))) {
                    routes.remove(q.get("route"));
                    routePoints.remove(q.get("route"));
                }
                return "";
            }
            case "settings.php":
                return "{\"settings\":[" + json(settingsOf(q.get("id"))) + "]}";
            case "settingsupdate.php": {
                Map<String, String> s = settingsOf(q.get("id"));
                s.put("ain", q.getOrDefault("aid", "NO"));
                s.put("notifications", q.getOrDefault("notifications", "NO"));
                s.put("radius", q.getOrDefault("radius", "5 miles"));
                return "";
            }
            case "updatenotification.php": {
                String id = q.getOrDefault("notification", "0");
                Map<String, String> n = notifications.get(id);
                if (n == null) {
                    id = String.valueOf(++lastId);
                    n = new LinkedHashMap<>();
                    n.put("notificationid", id);
                    notifications.put(id, n);
                }
                n.put("route", q.getOrDefault("route", ""));
                n.put("notificationtime", q.getOrDefault("notificationtime", ""));
                for (String day : DAYS) {
                    n.put(day, q.getOrDefault(day, "0"));
                }
                return "";
            }
            case "mynotifications.php": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> n : notifications.values()) {
                    if (n.get("route").equals(q.get("route"))) {
                        list.add(n);
                    }
                }
                list.sort(Comparator.comparing(n -> n.get("notificationtime")));
                List<String> rows = new ArrayList<>();
                for (Map<String, String> n : list) {
                    rows.add(json(n));
                }
                return "{\"notifications\":" + rows + "}";
            }
            // Any non-empty token gets a made-up user on first use and the same user afterwards,
            // whereas the Graph API rejects tokens it did not issue.
            case "me": {
                String token = q.getOrDefault("access_token", "");
                if (token.isEmpty()) {
                    // handle turns this into a 400 reply with a plain-text body, whereas the Graph
                    // API answers with a JSON error object.
                    throw new IllegalArgumentException("An active access token must be used");
                }
                Map<String, String> u = graphUsers.get(token);
                if (u == null) {
                    String n = String.valueOf(100000 + graphUsers.size() + 1);
                    u = new LinkedHashMap<>();
                    u.put("id", n);
                    u.put("name", "Driver " + n);
                    u.put("first_name", "Driver");
                    u.put("last_name", n);
                    u.put("email", "driver" + n + "@mail.example");
                    graphUsers.put(token, u);
                }
                return json(u);
            }
            default:
                return null;
        }
    }

    static Map<String, String> newUser(String uid) {
        Map<String, String> u = new HashMap<>();
        u.put("id", String.valueOf(++lastId));
        u.put("uid", uid == null ? "" : uid);
        users.add(u);
        return u;
    }

    static Map<String, String> userBy(String key, String value) {
        for (Map<String, String> u : users) {
            if (value.equalsIgnoreCase(u.get(key))) {
                return u;
            }
        }
        return null;
    }

    static Map<String, String> settingsOf(String user) {
        return settings.computeIfAbsent(user, k -> {
            Map<String, String> s = new LinkedHashMap<>();
            s.put("ain", "NO");
            s.put("notifications", "NO");
            s.put("radius", "5 miles");
            return s;
        });
    }

    static double number(String object, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(object);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + key + " in " + object);
        }
        return Double.parseDouble(m.group(1));
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static String json(String... keysAndValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return json(m);
    }

    static String json(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            String v = String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append('"').append(e.getKey()).append("\":\"").append(v).append('"');
        }
        return sb.append('}').toString();
    }
}
