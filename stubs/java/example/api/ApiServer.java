// Stand-in for the SDK's server (pub/api.php, pub/gdpr.php, country) on a free loopback port.
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes each request the way HttpSendTask encodes it, logs it as one line and answers in the
 * shape MRGService.onResult reads. start() points the SDK at it through "mrgservice.server".
 */
public class ApiServer {
    /**
     * The request and response keys are the decoded StringDecoder tables, which are empty here.
     */
    private static final String REQUEST_KEY = "";
    private static final String RESPONSE_KEY = "";

    public static final class Request {
        public final String action;
        public final Map<String, Object> get;
        public final Map<String, Object> post;
        /** null while the secret is unknown (see setSecret) or for gdpr.php and country */
        public final Boolean hashOk;

        Request(String action, Map<String, Object> get, Map<String, Object> post, Boolean hashOk) {
            this.action = action;
            this.get = get;
            this.post = post;
            this.hashOk = hashOk;
        }

        @Override
        public String toString() {
            return action + " GET" + get + " POST" + post + (hashOk == null ? "" : hashOk ? " hash ok" : " hash BAD");
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Set<String> validReceipts = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Object> client = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String country = "US";
    private volatile String secret;

    private ApiServer(HttpServer server) {
        this.server = server;
        server.createContext("/pub/api.php", exchange -> handle(exchange, this::api));
        server.createContext("/pub/gdpr.php", exchange -> handle(exchange, this::gdpr));
        server.createContext("/country", exchange -> handle(exchange, this::country));
    }

    public static ApiServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ApiServer apiServer = new ApiServer(server);
        server.start();
        System.setProperty("mrgservice.server", apiServer.url());
        return apiServer;
    }

    public void stop() {
        System.clearProperty("mrgservice.server");
        server.stop(0);
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The hash salt: the app's MRGS secret (the second line of assets/MRGS.txt). */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /** One entry of the client map that answers ServerData and PromoBanners. */
    public void putClientData(String key, Object value) {
        client.put(key, value);
    }

    /** A BankCheckReceipt whose transactionId, orderId or purchaseToken is marked is answered as paid. */
    public void markReceiptValid(String orderIdOrToken) {
        validReceipts.add(orderIdOrToken);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The first request with this action since start, waiting up to timeoutMs for it. */
    public Request waitFor(String action, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request request : requests) {
                    if (action.equals(request.action)) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    private interface Handler {
        String answer(HttpExchange exchange, String body) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            byte[] body = handler.answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            System.out.println("[server] " + exchange.getRequestURI() + " failed: " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void record(Request request) {
        System.out.println("[server] " + request);
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
    }

    /**
     * URL: ?GET&hash=md5(GET&POST&secret). Form field POST: base64 of AES(POST). Answer: base64 of
     * AES(JSON) with the response key.
     */
    private String api(HttpExchange exchange, String body) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        int at = query.lastIndexOf("&hash=");
        String getString = query.substring(0, at);
        String hash = query.substring(at + "&hash=".length());
        String postString = new String(decrypt(Base64.getDecoder().decode((String) parse(body).get("POST")), REQUEST_KEY), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestHeaders().getFirst("action"), parse(getString), parse(postString),
                secret == null ? null : md5Hex(getString + "&" + postString + "&" + secret).equals(hash));
        record(request);
        if ("1".equals(request.get.get("multimetrics")) && request.post.get("metrics") instanceof Map) {
            for (Object metric : ((Map<?, ?>) request.post.get("metrics")).values()) {
                System.out.println("[server]   metric " + metric);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("action", request.action);
        answer.put("currentTime", (int) (System.currentTimeMillis() / 1000));
        if (request.action.equals("ServerData") || request.action.equals("PromoBanners")) {
            synchronized (client) {
                answer.put("response", Collections.singletonMap("client", new LinkedHashMap<>(client)));
            }
        } else if (request.action.equals("BankCheckReceipt")) {
            // onResult hands sq back to billing as the product id
            answer.put("sq", request.get.get("sq"));
            if (receiptValid(request.post)) {
                answer.put("response", request.post.get("transactionReceipt"));
            } else {
                answer.put("errorText", "receipt not valid");
            }
        } else {
            answer.put("response", "OK");
        }
        return Base64.getEncoder().encodeToString(encrypt(new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8), RESPONSE_KEY));
    }

    private String gdpr(HttpExchange exchange, String body) {
        Map<String, Object> get = parse(exchange.getRequestURI().getRawQuery());
        record(new Request(String.valueOf(get.get("action")), get, parse(body), null));
        return "";
    }

    private String country(HttpExchange exchange, String body) {
        record(new Request("country", parse(exchange.getRequestURI().getRawQuery()), new LinkedHashMap<>(), null));
        return new JSONObject(Collections.singletonMap("country", country)).toString();
    }

    private boolean receiptValid(Map<String, Object> post) {
        Set<Object> ids = new HashSet<>(Collections.singleton(post.get("transactionId")));
        try {
            // a Google receipt is {"signature": ..., "data": <purchase JSON>}
            JSONObject data = new JSONObject(new JSONObject((String) post.get("transactionReceipt")).getString("data"));
            ids.addAll(Arrays.asList(data.optString("orderId"), data.optString("purchaseToken")));
        } catch (Exception e) {
            // other receipts are matched by transactionId alone
        }
        synchronized (validReceipts) {
            return !Collections.disjoint(ids, validReceipts);
        }
    }

    /** a=1&b[c]=2&m[0][k]=3 gives {a=1, b={c=2}, m={0={k=3}}}; keys and values are percent-decoded. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String query) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            int open = key.indexOf('[');
            Map<String, Object> target = map;
            String name = decode(open < 0 ? key : key.substring(0, open));
            while (open >= 0) {
                int close = key.indexOf(']', open);
                target = (Map<String, Object>) target.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
                name = decode(key.substring(open + 1, close));
                open = key.indexOf('[', close);
            }
            target.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A key that is not 32 bytes long is replaced by its SHA-256, as the SDK does. */
    private static SecretKeySpec key(String key) throws GeneralSecurityException {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(bytes.length == 32 ? bytes : MessageDigest.getInstance("SHA-256").digest(bytes), "AES");
    }

    /** AES/ECB over the text padded with 1 to 16 zero bytes to a whole block. */
    static byte[] encrypt(byte[] clear, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(key));
        return cipher.doFinal(Arrays.copyOf(clear, (clear.length / 16 + 1) * 16));
    }

    /** AES/ECB, then the trailing zero bytes are dropped. */
    static byte[] decrypt(byte[] encrypted, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(key));
        byte[] clear = cipher.doFinal(encrypted);
        int end = clear.length;
        while (end > 0 && clear[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(clear, end);
    }

    private static String md5Hex(String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
