/*
 * Stand-in for the tenant service, which cannot be had here; it is not the real service. It does
 * the service's part for the broker from its inputs, with no canned answers:
 * - POST /api/broker/bootstrap checks the Authorization header against TENANT_AUTH_TOKEN, makes an
 *   RSA signing key, per-client topics, a payload key and a client id, and answers with the
 *   connection info encrypted with the broker's shared_key;
 * - POST /send?expiry=SECONDS publishes the request JSON in the body, encrypted, to the newest
 *   broker and answers with its decrypted reply, credential decrypted;
 * - GET /scripts/NAME serves stubs/scripts/NAME with its SHA-512 in the checksum header;
 * - PUT /errorlog/NAME keeps and prints an error log.
 * HTTPS on 127.0.0.1:8443; requests go out through mosquitto's plain listener on
 * 127.0.0.1:1883. Started by stubs/start.sh.
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.taldenex.broker.model.Constants;
import com.taldenex.broker.service.MessageSecurer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;
import software.amazon.awssdk.crt.mqtt5.OnAttemptingConnectReturn;
import software.amazon.awssdk.crt.mqtt5.OnConnectionFailureReturn;
import software.amazon.awssdk.crt.mqtt5.OnConnectionSuccessReturn;
import software.amazon.awssdk.crt.mqtt5.OnDisconnectionReturn;
import software.amazon.awssdk.crt.mqtt5.OnStoppedReturn;
import software.amazon.awssdk.crt.mqtt5.QOS;
import software.amazon.awssdk.crt.mqtt5.packets.ConnectPacket;
import software.amazon.awssdk.crt.mqtt5.packets.PublishPacket;
import software.amazon.awssdk.crt.mqtt5.packets.SubscribePacket;

public class TenantStub {
    private static final ObjectMapper json = new ObjectMapper();
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Keys> keysByClient = new ConcurrentHashMap<>();
    private static final Map<String, CompletableFuture<String>> replies = new ConcurrentHashMap<>();
    private static volatile String newestClient;
    private static Mqtt5Client mqtt;

    private record Keys(MessageSecurer shared, MessageSecurer payload, String requestTopic) {
    }

    public static void main(String[] args) throws Exception {
        mqtt = new Mqtt5Client(new Mqtt5ClientOptions.Mqtt5ClientOptionsBuilder("127.0.0.1", 1883L)
                .withConnectOptions(new ConnectPacket.ConnectPacketBuilder().withClientId("tenant-stub").build())
                .withPublishEvents((client, publish) -> onReply(publish.getPublishPacket()))
                .withLifecycleEvents(new Mqtt5ClientOptions.LifecycleEvents() {
                    public void onAttemptingConnect(Mqtt5Client c, OnAttemptingConnectReturn r) {}
                    public void onConnectionSuccess(Mqtt5Client c, OnConnectionSuccessReturn r) {}
                    public void onConnectionFailure(Mqtt5Client c, OnConnectionFailureReturn r) {}
                    public void onDisconnection(Mqtt5Client c, OnDisconnectionReturn r) {}
                    public void onStopped(Mqtt5Client c, OnStoppedReturn r) {}
                })
                .build());
        mqtt.start();
        mqtt.subscribe(new SubscribePacket.SubscribePacketBuilder()
                .withSubscription("taldenex/+/response", QOS.AT_LEAST_ONCE).build()).get(30, TimeUnit.SECONDS);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/run/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/broker/bootstrap", exchange -> handle(exchange, TenantStub::bootstrap));
        server.createContext("/send", exchange -> handle(exchange, TenantStub::send));
        server.createContext("/scripts/", exchange -> handle(exchange, TenantStub::script));
        server.createContext("/errorlog/", exchange -> handle(exchange, TenantStub::errorLog));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Tenant stand-in listening on https://127.0.0.1:8443");
    }

    private static void bootstrap(HttpExchange exchange) throws Exception {
        String expected = "TOKEN " + setting("TENANT_AUTH_TOKEN", "demo-token");
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        ObjectNode request = (ObjectNode) json.readTree(exchange.getRequestBody());
        String clientId = "broker-" + UUID.randomUUID();
        String payloadKey = randomKey(32);
        var keyPair = KeyPairGenerator.getInstance("RSA");
        keyPair.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keyPair.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";

        ObjectNode info = json.createObjectNode()
                .put("mqtt_endpoint", "localhost")
                .put("auth_token_key_name", "taldenex-token")
                .put("auth_token_signing_key", pem)
                .put("request_topic", "taldenex/" + clientId + "/request")
                .put("respond_topic", "taldenex/" + clientId + "/response")
                .put("payload_plaintext_key", payloadKey)
                .put("client_id", clientId)
                .put("mqtt_keep_alive_seconds", 60)
                .put("mqtt_disconnect_seconds", Long.parseLong(setting("TENANT_DISCONNECT_SECONDS", "3600")))
                .put("mqtt_ping_timeout_millis", 10000)
                .put("mqtt_subscribe_timeout_seconds", 10)
                .put("client_rotate_overlap_seconds", Long.parseLong(setting("TENANT_OVERLAP_SECONDS", "300")))
                .put("max_credential_size_kb", Integer.parseInt(setting("TENANT_MAX_CREDENTIAL_KB", "20")));
        info.putObject("mqtt_credentials").put("username", clientId)
                .put("password", randomKey(16));

        MessageSecurer shared = MessageSecurer.create(random, request.path("shared_key").asText());
        keysByClient.put(clientId, new Keys(shared, MessageSecurer.create(random, payloadKey),
                info.get("request_topic").asText()));
        newestClient = clientId;
        System.out.printf("Bootstrap of agent %s, version %s, resources %s, permissions %s: client %s%n",
                request.path("agent_name").asText(), request.path("version").asText(), request.path("resources"),
                request.path("permissions"), clientId);
        respond(exchange, 200, json.createObjectNode()
                .put("ciphertext_payload", shared.encrypt(json.writeValueAsString(info))).toString());
    }

    private static void send(HttpExchange exchange) throws Exception {
        Keys keys = newestClient == null ? null : keysByClient.get(newestClient);
        if (keys == null) {
            respond(exchange, 409, "No broker has bootstrapped yet.\n");
            return;
        }
        ObjectNode request = (ObjectNode) json.readTree(exchange.getRequestBody());
        String messageId = request.path("messageId").asText(UUID.randomUUID().toString());
        request.put("messageId", messageId);
        String query = exchange.getRequestURI().getQuery();
        long expiry = query != null && query.startsWith("expiry=") ? Long.parseLong(query.substring(7)) : 60;
        CompletableFuture<String> reply = new CompletableFuture<>();
        replies.put(messageId, reply);
        String payload = json.createObjectNode()
                .put("ciphertext_payload", keys.shared().encrypt(request.toString())).toString();
        mqtt.publish(new PublishPacket.PublishPacketBuilder()
                .withTopic(keys.requestTopic())
                .withQOS(QOS.AT_LEAST_ONCE)
                .withMessageExpiryIntervalSeconds(expiry)
                .withPayload(payload.getBytes(StandardCharsets.UTF_8))
                .build()).get(10, TimeUnit.SECONDS);
        try {
            respond(exchange, 200, reply.get(expiry + 5, TimeUnit.SECONDS) + "\n");
        } catch (java.util.concurrent.TimeoutException e) {
            respond(exchange, 504, "No reply to message " + messageId + " within " + (expiry + 5) + " s.\n");
        } finally {
            replies.remove(messageId);
        }
    }

    private static void onReply(PublishPacket packet) {
        try {
            String clientId = packet.getTopic().split("/")[1];
            Keys keys = keysByClient.get(clientId);
            String cipherText = json.readTree(packet.getPayload()).path("ciphertext_payload").asText();
            ObjectNode reply = (ObjectNode) json.readTree(keys.shared().decrypt(cipherText));
            if (reply.hasNonNull("credential")) {
                reply.put("credential", keys.payload().decrypt(reply.get("credential").asText()));
            }
            String text = json.writerWithDefaultPrettyPrinter().writeValueAsString(reply);
            System.out.println("Reply from " + clientId + ":\n" + text);
            CompletableFuture<String> waiting = replies.get(reply.path("message_id").asText());
            if (waiting != null) {
                waiting.complete(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void script(HttpExchange exchange) throws Exception {
        Path file = Path.of("stubs", "scripts").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
        if (!"GET".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
            respond(exchange, 404, "Not found\n");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String sha512 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
        exchange.getResponseHeaders().add(Constants.COMMAND_SCRIPT_CHECKSUM_HEADER, sha512);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void errorLog(HttpExchange exchange) throws Exception {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "PUT only\n");
            return;
        }
        String name = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
        Path kept = Path.of("stubs", "run", "errorlogs", name);
        Files.createDirectories(kept.getParent());
        Files.write(kept, exchange.getRequestBody().readAllBytes());
        System.out.println("Error log " + name + " received:\n" + Files.readString(kept));
        respond(exchange, 200, "");
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, e + "\n");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String randomKey(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String setting(String name, String fallback) {
        return System.getenv().getOrDefault(name, fallback);
    }
}
