package server;

import com.lorvalia.tools.activity.Md5Utils;
import com.lorvalia.tools.activity.Packet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FOTA server, on this machine only. It answers the app's Packet-framed
 * "register" and "check" requests for one package file: a device whose version stamp is older
 * than the package's is offered the package. It keeps and prints the reports that come with a
 * check, and serves the package over HTTP: HEAD with its length, GET with a byte range.
 *
 * Run: FotaServer PACKAGE VERSION [PORT [NOTE ...]]
 */
public class FotaServer {

    public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
    public volatile int isGdpr = 0;
    /** Answers every range request with 500, as a failing server does. */
    public volatile boolean failRanges = false;
    /** A pause after each 64 KB sent, as a slow network gives. */
    public volatile int chunkDelayMillis = 0;

    private final Map<String, Integer> appIds = new ConcurrentHashMap<String, Integer>();
    private final HttpServer http;
    private final File packageFile;
    private final String packageVersion;
    private final String notes;
    private final String md5;

    public FotaServer(File packageFile, String packageVersion, int port, String notes) throws IOException {
        this.packageFile = packageFile;
        this.packageVersion = packageVersion;
        this.notes = notes;
        this.md5 = Md5Utils.fileMd5(packageFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/register", exchange -> answer(exchange, "register"));
        http.createContext("/check", exchange -> answer(exchange, "check"));
        http.createContext("/package/", this::servePackage);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange, String event) throws IOException {
        try {
            byte[] body = Packet.unpack(exchange.getRequestBody().readAllBytes(), event, 1, 1, null);
            JSONObject request = new JSONObject(new String(body, "UTF-8"));
            JSONObject reply = event.equals("register") ? register(request) : check(request);
            byte[] framed = new Packet((byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 'L', (byte) 'V', event)
                    .pack(event, reply.toString());
            exchange.sendResponseHeaders(200, framed.length);
            exchange.getResponseBody().write(framed);
        } catch (Exception e) {
            System.out.println("fota stub: bad " + event + " request: " + e);
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private JSONObject register(JSONObject request) throws Exception {
        int appId = appIds.computeIfAbsent(request.optString("activate_id"), id -> appIds.size() + 1);
        return new JSONObject().put("app_id", appId).put("is_gdpr", isGdpr).put("state_device", 1);
    }

    private JSONObject check(JSONObject request) throws Exception {
        JSONArray sent = request.optJSONArray("reports");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            reports.add(sent.getJSONObject(i));
            System.out.println("fota stub: report " + sent.getJSONObject(i));
        }
        if (stamp(packageVersion).compareTo(stamp(request.optString("softversion"))) <= 0) {
            return new JSONObject().put("has_new", 0);
        }
        return new JSONObject().put("has_new", 1)
                .put("patch_url", url() + "/package/" + packageFile.getName())
                .put("patch_version", packageVersion)
                .put("patch_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(packageFile.lastModified())))
                .put("patch_size", (int) (packageFile.length() / 1024))
                .put("patch_intro", notes)
                .put("patch_type", 1)
                .put("PatchName", packageFile.getName())
                .put("AppStyle", "ota")
                .put("patch_md5", md5);
    }

    /** The build stamp, "<yyyyMMdd_HHmm>" at the end of a version, or the whole version. */
    private static String stamp(String version) {
        return version.substring(version.lastIndexOf('<') + 1);
    }

    private void servePackage(HttpExchange exchange) throws IOException {
        long length = packageFile.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range == null ? "" : range);
        try {
            if (!exchange.getRequestURI().getPath().equals("/package/" + packageFile.getName())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                exchange.sendResponseHeaders(200, -1);
            } else if (range == null) {
                send(exchange, 200, 0, length - 1);
            } else if (failRanges) {
                exchange.sendResponseHeaders(500, -1);
            } else if (!m.matches() || Long.parseLong(m.group(1)) > Long.parseLong(m.group(2))
                    || Long.parseLong(m.group(1)) >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
            } else {
                long end = Math.min(Long.parseLong(m.group(2)), length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + m.group(1) + "-" + end + "/" + length);
                send(exchange, 206, Long.parseLong(m.group(1)), end);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the connection: a pause or a cancel
        }
        exchange.close();
    }

    private void send(HttpExchange exchange, int code, long start, long end) throws IOException, InterruptedException {
        exchange.sendResponseHeaders(code, end - start + 1);
        OutputStream out = exchange.getResponseBody();
        try (RandomAccessFile file = new RandomAccessFile(packageFile, "r")) {
            file.seek(start);
            byte[] buffer = new byte[65536];
            for (long left = end - start + 1; left > 0; ) {
                int n = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                out.flush();
                left -= n;
                Thread.sleep(chunkDelayMillis);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StringBuilder notes = new StringBuilder();
        for (int i = 3; i < args.length; i++) {
            notes.append(args[i]).append('\n');
        }
        FotaServer server = new FotaServer(new File(args[0]), args[1],
                args.length > 2 ? Integer.parseInt(args[2]) : 8765, notes.toString());
        System.out.println("fota stub: " + server.url() + " offers " + args[0] + " as " + args[1]);
    }
}
