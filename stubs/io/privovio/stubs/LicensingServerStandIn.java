// A stand-in for the vendor's billing and licence server, written from the requests and answers
// the app's licensing client checks; not part of the app. Nobody pays here: orders stay pending
// and no licence is ever issued.
package io.privovio.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain HTTP on 127.0.0.1 (the client's base URL is pointed here with the system property
 * io.privovio.licensing.url): the catalog, signed challenges, order lookup by installation,
 * order creation keyed by idempotency key, order status and the licence download. Each challenge
 * is used once and its signature is checked with the key inside the request code.
 */
public final class LicensingServerStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PRICE_MINOR = 59900;

    private record Challenge(String requestCode, String action, long expiresAt, byte[] message) {}

    private record Order(String id, String token, String requestCode, String idempotencyKey, String checkoutUrl) {}

    private final HttpServer server;
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    public LicensingServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"error\":\"bad_request\"}");
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts serving and returns the base URL to put into io.privovio.licensing.url. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        JsonObject body = post
            ? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
            : null;
        if (path.equals("/api/licensing/catalog")) {
            send(exchange, 200, "{\"product\":\"privovio\",\"amount_minor\":" + PRICE_MINOR
                + ",\"currency\":\"RUB\",\"purchasing_enabled\":true,\"prodamus_available\":false}");
        } else if (post && path.equals("/api/licensing/challenges")) {
            challenge(exchange, body.get("request_code").getAsString(), body.get("action").getAsString());
        } else if (post && path.equals("/api/licensing/resolve")) {
            if (!proven(body, "resolve")) { send(exchange, 403, "{\"error\":\"proof\"}"); return; }
            String requestCode = body.get("request_code").getAsString();
            Order order = orders.values().stream().filter(it -> it.requestCode.equals(requestCode)).findFirst().orElse(null);
            send(exchange, 200, order == null ? "{\"found\":false}" : order(order, true).toString());
        } else if (post && path.equals("/api/orders")) {
            if (!proven(body, "create_order")) { send(exchange, 403, "{\"error\":\"proof\"}"); return; }
            String requestCode = body.get("request_code").getAsString();
            String key = body.get("idempotency_key").getAsString();
            Order order = orders.values().stream()
                .filter(it -> it.requestCode.equals(requestCode) && it.idempotencyKey.equals(key)).findFirst()
                .orElseGet(() -> {
                    Order created = new Order("ord_" + token(12), token(32), requestCode, key,
                        "https://vendor.example/buy.html#handoff=" + token(24));
                    orders.put(created.id, created);
                    return created;
                });
            send(exchange, 200, order(order, true).toString());
        } else if (!post && path.startsWith("/api/orders/")) {
            String[] parts = path.substring("/api/orders/".length()).split("/", -1);
            Order order = orders.get(parts[0]);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (order == null || !("Bearer " + order.token).equals(auth)) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (parts.length == 1) {
                send(exchange, 200, order(order, false).toString());
            } else if (parts.length == 2 && parts[1].equals("license")) {
                // Unpaid orders never get a licence.
                send(exchange, 409, "{\"error\":\"license_not_issued\"}");
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private void challenge(HttpExchange exchange, String requestCode, String action) throws IOException {
        byte[] key = keyOf(requestCode);
        publicKey(key);
        if (!action.equals("create_order") && !action.equals("resolve")) throw new IllegalArgumentException(action);
        String id = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() / 1000 + 300;
        String message = "{\"action\":\"" + action + "\",\"challenge_id\":\"" + id + "\",\"environment\":\"test\","
            + "\"expires_at\":" + expiresAt + ",\"fingerprint\":\"" + sha256Hex(key) + "\",\"nonce\":\"" + token(32) + "\","
            + "\"origin\":\"https://shop.example\",\"product\":\"qddrive\",\"protocol\":\"PrivoVio licensing v1\"}";
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        challenges.put(id, new Challenge(requestCode, action, expiresAt, bytes));
        JsonObject answer = new JsonObject();
        answer.addProperty("challenge_id", id);
        answer.addProperty("message_base64", Base64.getEncoder().encodeToString(bytes));
        answer.addProperty("expires_at", expiresAt);
        send(exchange, 200, answer.toString());
    }

    /** The challenge must be unused, unexpired, for this action and request code, and signed by its key. */
    private boolean proven(JsonObject body, String action) {
        Challenge challenge = challenges.remove(body.get("challenge_id").getAsString());
        String requestCode = body.get("request_code").getAsString();
        if (challenge == null || !challenge.action.equals(action) || !challenge.requestCode.equals(requestCode)
            || challenge.expiresAt < System.currentTimeMillis() / 1000) return false;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey(keyOf(requestCode)));
            verifier.update(challenge.message);
            return verifier.verify(Base64.getDecoder().decode(body.get("signature_base64").getAsString()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Pending forever: payment_status and license_status never leave "pending". */
    private static JsonObject order(Order order, boolean withAccess) {
        JsonObject value = new JsonObject();
        value.addProperty("order_id", order.id);
        if (withAccess) {
            value.addProperty("access_token", order.token);
            value.addProperty("checkout_url", order.checkoutUrl);
        }
        value.addProperty("payment_status", "pending");
        value.addProperty("license_status", "pending");
        value.addProperty("amount_minor", PRICE_MINOR);
        value.addProperty("currency", "RUB");
        return value;
    }

    /** A request code is "QD1-" and the installation's public key (X.509 DER) in unpadded base64url. */
    private static byte[] keyOf(String requestCode) {
        if (!requestCode.startsWith("QD1-")) throw new IllegalArgumentException(requestCode);
        return Base64.getUrlDecoder().decode(requestCode.substring(4));
    }

    private static PublicKey publicKey(byte[] der) {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Random bytes as unpadded base64url; 32 bytes give the 43 characters a nonce needs. */
    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    /** Serves on the given port (default 8790) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println(new LicensingServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8790).start());
    }
}
