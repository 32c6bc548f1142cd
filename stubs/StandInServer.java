// Network stand-in for tests and runs (not the real services): one small JDK-only HTTPS server
// that plays the public XRPL JSON-RPC servers, the IPFS gateways, Bithomp's image CDN, the xrpl.to
// NFT API and arweave.net, from the files of a data folder. setup-network.sh starts it on the test
// host 198.51.100.1 (ports 443 and 51234) and points those host names at it; it exits by itself
// once no request came for IDLE_MS.
//
// Data folder:
//   accounts/<address>.jsonl  one ledger NFToken object a line; account_nfts pages through it
//                             by marker, at most PAGE_CAP a page (like a busy server); an address
//                             without a file is actNotFound
//   ipfs/<cid>.<ext> or ipfs/<cid>/<path>   served for /ipfs/<cid>[/<path>] and /image/<cid>
//   xrplto/<nftokenid>.json   served for /v1/nft/<nftokenid>
//   arweave/<id>.<ext>        served for /<id>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final long IDLE_MS = 15 * 60 * 1000L;
    static final int PAGE_CAP = 3;
    static final Map<String, String> TYPES = Map.of(
            "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "json", "application/json",
            "mp4", "video/mp4", "svg", "image/svg+xml", "html", "text/html");
    static volatile long lastRequest = System.currentTimeMillis();
    static Path data;

    public static void main(String[] args) throws Exception {
        // args: <PKCS12 key store, password changeit> <data folder> <address to bind>
        data = Path.of(args[1]).toAbsolutePath();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int port : new int[] {443, 51234}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(args[2], port), 128);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(24));
            server.start();
        }
        System.out.println("stand-in listening on " + args[2]);
        while (System.currentTimeMillis() - lastRequest < IDLE_MS) Thread.sleep(5000);
        System.exit(0);
    }

    static void handle(HttpExchange ex) throws IOException {
        lastRequest = System.currentTimeMillis();
        try {
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "application/json", accountNfts(body).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            Path file = null;
            if (path.startsWith("/ipfs/")) file = find("ipfs", path.substring(6));
            else if (path.startsWith("/image/")) file = find("ipfs", path.substring(7));
            else if (path.startsWith("/v1/nft/")) file = find("xrplto", path.substring(8));
            else if (path.length() > 1) file = find("arweave", path.substring(1));
            if (file == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getFileName().toString();
            String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
            send(ex, 200, type, Files.readAllBytes(file));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** <dir>/<key> itself when it is a file, else the one file named <key>.<ext>. */
    static Path find(String dir, String key) throws IOException {
        Path base = data.resolve(dir).normalize();
        Path exact = base.resolve(key).normalize();
        if (!exact.startsWith(base) || key.isEmpty()) return null;
        if (Files.isRegularFile(exact)) return exact;
        if (key.contains("/") || !Files.isDirectory(base)) return null;
        try (Stream<Path> files = Files.list(base)) {
            return files.filter(p -> p.getFileName().toString().startsWith(key + ".")).findFirst().orElse(null);
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String accountNfts(String request) throws IOException {
        String account = field(request, "account");
        String method = field(request, "method");
        if (!"account_nfts".equals(method) || account == null) {
            return "{\"result\":{\"error\":\"unknownCmd\",\"status\":\"error\"}}";
        }
        Path file = data.resolve("accounts").resolve(account + ".jsonl").normalize();
        if (!file.startsWith(data.resolve("accounts")) || !Files.isRegularFile(file)) {
            return "{\"result\":{\"account\":\"" + account + "\",\"error\":\"actNotFound\",\"error_code\":19,"
                    + "\"error_message\":\"Account not found.\",\"status\":\"error\",\"validated\":true}}";
        }
        List<String> nfts = Files.readAllLines(file).stream().filter(l -> !l.isBlank()).toList();
        String marker = field(request, "marker");
        String limit = field(request, "limit");
        int start = marker == null ? 0 : Integer.parseInt(marker);
        int size = Math.min(PAGE_CAP, limit == null ? 400 : Integer.parseInt(limit.trim()));
        int end = Math.min(nfts.size(), start + size);
        StringBuilder out = new StringBuilder("{\"result\":{\"account\":\"" + account + "\",\"account_nfts\":[");
        out.append(String.join(",", nfts.subList(start, end))).append("],\"ledger_index\":1000,\"limit\":").append(size);
        if (end < nfts.size()) out.append(",\"marker\":\"").append(end).append('"');
        return out.append(",\"status\":\"success\",\"validated\":true}}").toString();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
