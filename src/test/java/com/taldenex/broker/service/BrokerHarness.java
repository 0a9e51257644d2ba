package com.taldenex.broker.service;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.taldenex.broker.config.SpringContextConfig;
import com.taldenex.broker.model.Constants;
import com.taldenex.broker.model.MqttConnectionInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.mockito.ArgumentCaptor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.PublishReturn;
import software.amazon.awssdk.crt.mqtt5.packets.PublishPacket;

/**
 * Builds the broker's context from a YAML config, as the program does, and a message handler from
 * its beans, as BrokerBootstrapper does, around a mocked MQTT client.
 */
class BrokerHarness implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String BOOTSTRAP = """
            config:
              cache_path: %s
              bootstrap:
                tenant_subdomain: demo
                authentication_token: x
            """;
    private static final SecureRandom RANDOM = new SecureRandom();

    final AnnotationConfigApplicationContext context;
    final Mqtt5Client client = mock(Mqtt5Client.class);
    final MessageSecurer sharedSecurer = MessageSecurer.create(RANDOM);
    final MessageSecurer credentialSecurer = MessageSecurer.create(RANDOM);
    final MqttMessageHandler handler;
    private int replies;

    /**
     * The config is BOOTSTRAP with the cache in dir, followed by extraYaml.
     */
    BrokerHarness(Path dir, String extraYaml) throws IOException {
        context = context(dir, BOOTSTRAP.formatted(dir) + extraYaml, null);
        MqttConnectionInfo connectionInfo = new MqttConnectionInfo();
        connectionInfo.setClientId("client-1");
        connectionInfo.setRespondTopic("respond");
        connectionInfo.setPayloadPlaintextKey(credentialSecurer.getB64SecretKey());
        handler = MqttMessageHandler.builder()
                .connectionInfo(connectionInfo)
                .messageSecurer(sharedSecurer)
                .objectMapper(context.getBean("jsonObjectMapper", ObjectMapper.class))
                .credentialSecurer(MessageSecurer.create(RANDOM, connectionInfo.getPayloadPlaintextKey()))
                .commandExecutor(context.getBean(CommandExecutor.class))
                .inUseManager(context.getBean(InUseClientManager.class))
                .requestTracker(context.getBean(BrokerRequestTracker.class))
                .executorService(context.getBean(ScheduledExecutorService.class))
                .errorLogSender(context.getBean(ErrorLogSender.class))
                .build();
        context.getBean(InUseClientManager.class).add(client);
    }

    static AnnotationConfigApplicationContext context(Path dir, String yaml, HttpClient httpClient) throws IOException {
        Path config = dir.resolve("broker-config.yml");
        Files.writeString(config, yaml);
        System.setProperty(Constants.BROKER_CONFIG_PROPERTY_KEY, config.toString());
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(SpringContextConfig.class);
        if (httpClient != null) {
            context.registerBean("httpClient", HttpClient.class, () -> httpClient);
        }
        context.refresh();
        return context;
    }

    static Path script(Path dir, String name, String body) throws IOException {
        Path script = dir.resolve(name);
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        script.toFile().setExecutable(true);
        return script;
    }

    /**
     * Delivers the request to the handler as an encrypted MQTT message with the given expiry.
     */
    void receive(String requestJson, long expirySeconds) throws Exception {
        String payload = JSON.createObjectNode()
                .put("ciphertext_payload", sharedSecurer.encrypt(requestJson)).toString();
        PublishReturn publishReturn = mock(PublishReturn.class);
        when(publishReturn.getPublishPacket()).thenReturn(new PublishPacket.PublishPacketBuilder()
                .withTopic("request")
                .withPayload(payload.getBytes(StandardCharsets.UTF_8))
                .withMessageExpiryIntervalSeconds(expirySeconds)
                .build());
        handler.onMessageReceived(client, publishReturn);
    }

    /**
     * Delivers the request and returns the decrypted reply, its credential decrypted.
     */
    ObjectNode send(String requestJson) throws Exception {
        receive(requestJson, 60);
        return nextReply();
    }

    ObjectNode nextReply() throws Exception {
        ArgumentCaptor<PublishPacket> published = ArgumentCaptor.forClass(PublishPacket.class);
        verify(client, timeout(20000).times(++replies)).publish(published.capture());
        List<PublishPacket> packets = published.getAllValues();
        PublishPacket packet = packets.get(packets.size() - 1);
        String cipherText = JSON.readTree(packet.getPayload()).get("ciphertext_payload").asText();
        ObjectNode reply = (ObjectNode) JSON.readTree(sharedSecurer.decrypt(cipherText));
        if (reply.hasNonNull("credential")) {
            reply.put("credential", credentialSecurer.decrypt(reply.get("credential").asText()));
        }
        return reply;
    }

    static String request(String type, String name, String scriptUrl, int version, int timeout) {
        return """
                {"messageId": "%s", "permission": {"resourceType": "%s", "name": "%s", "permissionId": "p1",
                 "action": "checkout", "scriptUrl": "%s", "version": %d, "timeout": %d}, "environment": {}}"""
                .formatted(UUID.randomUUID(), type, name, scriptUrl, version, timeout);
    }

    @Override
    public void close() {
        context.close();
    }

    /**
     * A loopback HTTP server: GET /scripts/NAME serves scripts.get(NAME) with its SHA-512 (a wrong
     * one for names starting with "bad"), PUT /errorlog/NAME keeps the body in errorLogs, and
     * anything else answers 404.
     */
    static final class ScriptServer implements AutoCloseable {
        final Map<String, String> scripts = new ConcurrentHashMap<>();
        final Map<String, String> errorLogs = new ConcurrentHashMap<>();
        final AtomicInteger downloads = new AtomicInteger();
        private final HttpServer server;

        ScriptServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String[] path = exchange.getRequestURI().getPath().split("/");
                byte[] body = new byte[0];
                int status = 404;
                if (path.length == 3 && path[1].equals("scripts") && scripts.containsKey(path[2])) {
                    downloads.incrementAndGet();
                    body = scripts.get(path[2]).getBytes(StandardCharsets.UTF_8);
                    String sha512 = path[2].startsWith("bad") ? "00" : sha512(body);
                    exchange.getResponseHeaders().add(Constants.COMMAND_SCRIPT_CHECKSUM_HEADER, sha512);
                    status = 200;
                } else if (path.length == 3 && path[1].equals("errorlog")) {
                    errorLogs.put(path[2], new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    status = 200;
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        private static String sha512(byte[] body) {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(body));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
