/*
 * Stand-in for the company's web service and cloud storage (S3), used by the tests and the start example.
 * The real service can't be had here: this HTTPS server on port 443 of the address the hosts file gives the app's names (127.0.0.1) answers every host name the app uses
 * (the build's hosts file points them at this machine) from an in-memory store seeded from seed.json.
 * Its key is the PKCS12 file named by javax.net.ssl.trustStore (the clients trust the same file).
 */
package org.hr.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on port 443 with the key pair from the PKCS12 file named by
 * javax.net.ssl.trustStore, running requests on an eight-thread daemon pool. handle parses the
 * method, Host (port removed, lower-cased), path and query, then calls route while holding the
 * store's lock, so requests read and change Store one at a time; an exception in route becomes a
 * JSON 500 reply. route sends S3 host names to s3, some image paths to png, and everything else to
 * ServiceApi. start keeps one instance per class loader until stop clears it.
 */
public final class StandInServer {

    static final String BUCKET = "damagecase";
    private static StandInServer running;

    private final Store store;
    private final ServiceApi api;
    private final HttpsServer server;
    private final ExecutorService executor;

    private StandInServer() throws Exception {
        store = new Store();
        api = new ServiceApi(store);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("app.vendor.example"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server, or returns the one already running in this JVM (class loader). */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) running = new StandInServer();
        return running;
    }

    /** Stops it; the next start() begins again from the seed. */
    public void stop() {
        synchronized (StandInServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) running = null;
        }
    }

    /** The server's state (lock it while reading or changing it). */
    public Store store() {
        return store;
    }

    // ---- plumbing ----

    static final class Req {
        String method, host, path;
        Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;

        String q(String name) {
            return query.get(name);
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Store.JSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String title, String text) {
            String page = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            Req r = new Req();
            r.method = exchange.getRequestMethod().toUpperCase();
            String host = exchange.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            r.path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                r.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            r.headers = exchange.getRequestHeaders();
            r.body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                synchronized (store) {
                    reply = route(r);
                }
            } catch (Exception e) {
                reply = Reply.json(500, Store.map("message", "Stand-in server error: " + e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            boolean noBody = r.method.equals("HEAD") || reply.status == 204 || reply.body.length == 0;
            exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Reply route(Req r) throws Exception {
        if (r.host.equals("s3.amazonaws.com") || r.host.equals("s3-us-west-1.amazonaws.com")
                || r.host.equals(BUCKET + ".s3.amazonaws.com") || r.host.equals(BUCKET + ".s3-us-west-1.amazonaws.com")) {
            return s3(r);
        }
        if (r.method.equals("GET") && r.host.equals("app.inspection.example")) {
            return api.templateImageNamed(r.path) ? png(r.path) : Reply.json(404, Store.map("message", "No such image"));
        }
        if (r.method.equals("GET") && r.host.equals("app.service.example") && api.thumbnailExists(r.path)) {
            return png(r.path);
        }
        return api.handle(r);
    }

    // ---- S3 ----

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    private Reply s3(Req r) {
        String key = r.path;
        if (!r.host.startsWith(BUCKET + ".")) { // path style: /damagecase/<key>
            int slash = key.indexOf('/');
            String bucket = slash < 0 ? key : key.substring(0, slash);
            key = slash < 0 ? "" : key.substring(slash + 1);
            if (!bucket.isEmpty() && !bucket.equals(BUCKET)) return s3Error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        byte[] object = store.s3Objects.get(key);
        switch (r.method) {
            case "HEAD":
                if (key.isEmpty()) return s3Ok(200, new byte[0]);
                return object == null ? s3Error(404, "NoSuchKey", "") : s3Ok(200, new byte[0]).header("ETag", etag(object));
            case "GET":
                // Any GET on an empty key, including the bucket root, gives NoSuchKey here. S3
                // instead answers a GET on a bucket root with a listing of its objects, and a GET
                // on the service root with a listing of buckets.
                if (object == null) return s3Error(404, "NoSuchKey", "The specified key does not exist.");
                // The Content-Type is chosen from the key's suffix, for example "5001/0/6.jpg"
                // gives image/jpeg. S3 instead returns the Content-Type sent with the upload,
                // which this PUT does not store.
                return new Reply(200, contentTypeOf(key), object).header("ETag", etag(object)).header("x-amz-bucket-region", "us-east-1");
            case "PUT":
                String auth = r.headers.getFirst("Authorization");
                Matcher m = CREDENTIAL.matcher(auth == null ? "" : auth); // AWS4-HMAC-SHA256 Credential=<id>/... or AWS <id>:<signature>
                String keyId = m.find() ? m.group(1)
                        : auth != null && auth.startsWith("AWS ") && auth.contains(":") ? auth.substring(4, auth.indexOf(':')) : null;
                // Only the access key id is checked against the companies' accessKeyId values; the
                // signature and its date are never verified. S3 rejects a request whose signature
                // does not match the secret key.
                if (keyId == null || store.companyByStorageKeyId(keyId) == null) {
                    return s3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
                }
                if (key.isEmpty()) return s3Error(400, "InvalidRequest", "No key given");
                store.s3Objects.put(key, r.body);
                return s3Ok(200, new byte[0]).header("ETag", etag(r.body));
            case "DELETE":
                store.s3Objects.remove(key);
                return s3Ok(204, new byte[0]);
            default:
                return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private static Reply s3Ok(int status, byte[] body) {
        return new Reply(status, "application/xml", body).header("x-amz-bucket-region", "us-east-1");
    }

    private static Reply s3Error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + Store.randomToken(8) + "</RequestId></Error>";
        return new Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8)).header("x-amz-bucket-region", "us-east-1");
    }

    static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentTypeOf(String key) {
        return key.endsWith(".jpg") ? "image/jpeg" : key.endsWith(".mp4") ? "video/mp4" : key.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    // ---- images ----

    /** A 32x32 PNG of one solid colour, the colour taken from the path. */
    static Reply png(String path) {
        int rgb = (path.hashCode() & 0xFFFFFF) | 0x404040;
        int side = 32;
        byte[] raw = new byte[side * (1 + side * 3)];
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) {
            int at = y * (1 + side * 3) + 1 + x * 3;
            raw[at] = (byte) (rgb >> 16);
            raw[at + 1] = (byte) (rgb >> 8);
            raw[at + 2] = (byte) rgb;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int zlen = deflater.deflate(buf);
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, zlen));
        chunk(out, "IEND", new byte[0]);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
