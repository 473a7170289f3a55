package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside services the app talks to, which cannot be had here. Bound to
 * 127.0.0.1 only:
 * - HTTPS on port 443, with the key in javax.net.ssl.keyStore: the results server
 *   (POST /submit/speed_result.php, rates in, ratings out).
 * - HTTP on port 80, and HTTPS: the NDT server locator (GET /ndt?format=json[&metro=CODE]) and, on
 *   any other path, the address echo.
 * - An NDT server (the legacy protocol's C2S and S2C tests) on control port 3001, sending and
 *   receiving for a set time.
 * Run: java -Djavax.net.ssl.keyStore=target/standin.p12 -Djavax.net.ssl.keyStorePassword=standin
 *   -cp target/classes server.StandInServer [send time in ms, 10000 if left out]
 */
public class StandInServer {
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final int NDT_PORT = 3001;

    /** The servers the locator knows, by metro: code, name, city, country. All run here. */
    static final String[][] SERVERS = {
            { "lon", "ndt.lon.example", "London", "GB" },
            { "nyc", "ndt.nyc.example", "New York", "US" },
            { "syd", "ndt.syd.example", "Sydney", "AU" } };

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static StandInServer running;

    private volatile long sendMillis;
    private final List<Double> downloadRates = new ArrayList<Double>();
    private final List<String> posted = new ArrayList<String>();

    private StandInServer(long sendMillis) {
        this.sendMillis = sendMillis;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Long.parseLong(args[0]) : 10000);
        System.out.println("Stand-in servers on 127.0.0.1: HTTP " + HTTP_PORT + ", HTTPS " + HTTPS_PORT + ", NDT " + NDT_PORT);
    }

    /** Starts the servers once per process; later calls set the send time of the running ones. */
    public static synchronized StandInServer start(long sendMillis) throws IOException {
        if (running != null) {
            running.sendMillis = sendMillis;
        } else {
            StandInServer server = new StandInServer(sendMillis);
            HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, HTTP_PORT), 0);
            http.createContext("/", server::http);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(LOOPBACK, HTTPS_PORT), 0);
            try {
                https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            https.createContext("/", server::http);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            final ServerSocket ndt = new ServerSocket(NDT_PORT, 50, LOOPBACK);
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = ndt.accept();
                        new Thread(() -> server.ndt(client)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
            running = server;
        }
        return running;
    }

    private void http(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        String body;
        if (path.equals("/submit/speed_result.php") && exchange.getRequestMethod().equals("POST")
                && exchange instanceof HttpsExchange) {
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Result received: " + posted);
            body = rate(posted);
        } else if (path.equals("/ndt")) {
            body = locate(query);
            if (body == null) {
                status = 404;
                body = "{\"error\":\"no server for that metro\"}";
            }
        } else {
            body = exchange.getRemoteAddress().getAddress().getHostAddress();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The locator's answer for the metro in the query, the first server without one, else null. */
    static String locate(String query) {
        String metro = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("metro=")) {
                metro = pair.substring("metro=".length());
            }
        }
        // Without a metro this returns the first listed server wherever the client is, whereas
        // M-Lab's locator picks one near the client; the reply also lacks that locator's url and
        // site fields.
        for (String[] server : SERVERS) {
            if (metro == null || server[0].equalsIgnoreCase(metro)) {
                return "{\"fqdn\":\"" + server[1] + "\",\"ip\":[\"" + LOOPBACK.getHostAddress()
                        + "\"],\"city\":\"" + server[2] + "\",\"country\":\"" + server[3] + "\"}";
            }
        }
        return null;
    }

    /**
     * Ratings of 0 to 10 from the posted rates (bytes per second): one point for each 10 Mbit/s,
     * the overall one the mean of the two, with how the download compares to those rated before.
     */
    synchronized String rate(String posted) {
        double up = number(posted, "upload_rate") * 8 / 1e6;
        double down = number(posted, "download_rate") * 8 / 1e6;
        this.posted.add(posted);
        int slower = 0;
        for (double earlier : downloadRates) {
            if (earlier < down) {
                slower++;
            }
        }
        downloadRates.add(down);
        double starUp = stars(up);
        double starDown = stars(down);
        double starOverall = (starUp + starDown) / 2;
        return String.format(Locale.US, "{\"star_upload\":%.1f,\"star_download\":%.1f,\"star_overall\":%.2f,"
                + "\"text_upload\":\"%s upload, %.2f Mbit/s\",\"text_download\":\"%s download, %.2f Mbit/s\","
                + "\"text_overall\":\"%s\",\"text_accompany\":\"Faster than %d of %d results rated before\"}",
                starUp, starDown, starOverall, word(starUp), up, word(starDown), down, word(starOverall),
                slower, downloadRates.size() - 1);
    }

    /** Every result posted so far, oldest first. */
    public synchronized List<String> posted() {
        return new ArrayList<String>(posted);
    }

    static double stars(double mbps) {
        return Math.max(0, Math.min(10, Math.round(mbps) / 10.0));
    }

    static String word(double stars) {
        return stars >= 8 ? "Excellent" : stars >= 5 ? "Good" : stars >= 2 ? "Fair" : "Slow";
    }

    /** The number under key in a flat JSON object, 0 when it is missing. */
    static double number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** One NDT session: login, the C2S and S2C tests the client asked for, results, logout. */
    private void ndt(Socket control) {
        try (Socket socket = control) {
            socket.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int tests = expect(in, 2).charAt(0);
            out.write("123456 654321".getBytes(StandardCharsets.US_ASCII));
            write(out, 1, "0");
            write(out, 2, "v3.7.0 (stand-in)");
            // Only the C2S (2) and S2C (4) bits are honoured; other requested tests, which a real
            // NDT server runs, are left out of the list.
            String list = ((tests & 2) != 0 ? "2 " : "") + ((tests & 4) != 0 ? "4" : "");
            write(out, 2, list.trim());
            double c2s = (tests & 2) != 0 ? c2s(out) : 0;
            double s2c = (tests & 4) != 0 ? s2c(in, out) : 0;
            write(out, 8, String.format(Locale.US, "c2sspeed: %.0f\ns2cspeed: %.0f\n", c2s, s2c));
            write(out, 9, "");
        } catch (IOException | RuntimeException e) {
            System.out.println("NDT session ended: " + e);
        }
    }

    /** Prepares a data port, takes the client's connection on it and starts the test. */
    private static Socket startTest(OutputStream out) throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, LOOPBACK)) {
            write(out, 3, Integer.toString(listener.getLocalPort()));
            Socket data = listener.accept();
            write(out, 4, "");
            return data;
        }
    }

    /** Receives until the client stops or the send time is up; returns and reports kbit/s. */
    private double c2s(OutputStream out) throws IOException {
        long received = 0;
        long start;
        try (Socket data = startTest(out)) {
            start = System.nanoTime();
            data.setSoTimeout(1000);
            InputStream dataIn = data.getInputStream();
            byte[] buffer = new byte[64 * 1024];
            int n = 0;
            // Each direction lasts sendMillis, which start() can change between tests, whereas a
            // real NDT server runs each test for about ten seconds.
            while (n != -1 && System.nanoTime() - start < sendMillis * 1000000L) {
                try {
                    n = dataIn.read(buffer);
                    received += Math.max(n, 0);
                } catch (SocketTimeoutException e) {
                    n = 0;
                }
            }
        }
        double kbps = kbps(received, System.nanoTime() - start);
        write(out, 5, String.format(Locale.US, "%.0f", kbps));
        write(out, 6, "");
        return kbps;
    }

    /** Sends for the send time, then reports kbit/s, unsent and total bytes; reads the client's. */
    private double s2c(DataInputStream in, OutputStream out) throws IOException {
        long sent = 0;
        long start;
        try (Socket data = startTest(out)) {
            start = System.nanoTime();
            OutputStream dataOut = data.getOutputStream();
            byte[] buffer = new byte[64 * 1024];
            while (System.nanoTime() - start < sendMillis * 1000000L) {
                dataOut.write(buffer);
                sent += buffer.length;
            }
        }
        double kbps = kbps(sent, System.nanoTime() - start);
        write(out, 5, String.format(Locale.US, "%.0f 0 %d", kbps, sent));
        // A real NDT server follows the client's speed with its web100 variables as further test
        // messages; here the finalize message comes straight after.
        System.out.println("NDT client measured " + expect(in, 5) + " kbit/s");
        write(out, 6, "");
        return kbps;
    }

    static double kbps(long bytes, long nanos) {
        return nanos <= 0 ? 0 : bytes * 8 * 1e6 / nanos;
    }

    static void write(OutputStream out, int type, String body) throws IOException {
        byte[] text = body.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] { (byte) type, (byte) (text.length >> 8), (byte) text.length });
        out.write(text);
        out.flush();
    }

    static String expect(DataInputStream in, int type) throws IOException {
        int got = in.readUnsignedByte();
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        if (got != type) {
            throw new IOException("Expected message " + type + " but got " + got);
        }
        return new String(body, StandardCharsets.US_ASCII);
    }
}
