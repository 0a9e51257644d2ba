package com.taldenex.broker.service;

import static com.taldenex.broker.service.BrokerHarness.JSON;
import static com.taldenex.broker.service.BrokerHarness.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerMqttClient;
import com.taldenex.broker.model.ErrorReason;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Flow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;

/**
 * The tenant's HTTP answer is mocked; the MQTT connection goes to the mosquitto stand-in.
 */
class BrokerBootstrapperTest {
    @TempDir
    Path dir;

    private final List<HttpRequest> requests = new CopyOnWriteArrayList<>();
    private final String clientId = "bootstrap-test-" + UUID.randomUUID();

    private HttpClient tenant(int status) throws Exception {
        HttpClient http = mock(HttpClient.class);
        when(http.send(any(), any())).thenAnswer(invocation -> {
            HttpRequest request = invocation.getArgument(0);
            requests.add(request);
            String sharedKey = JSON.readTree(body(request)).get("shared_key").asText();
            HttpResponse<?> response = mock(HttpResponse.class);
            when(response.statusCode()).thenReturn(status);
            when(response.body()).thenAnswer(ignored -> JSON.createObjectNode().put("ciphertext_payload",
                    MessageSecurer.create(new SecureRandom(), sharedKey).encrypt(connectionInfo().toString())).toString());
            return response;
        });
        return http;
    }

    private ObjectNode connectionInfo() throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        ObjectNode info = JSON.createObjectNode()
                .put("mqtt_endpoint", "localhost")
                .put("auth_token_key_name", "key-name")
                .put("auth_token_signing_key", pem)
                .put("request_topic", clientId + "/request")
                .put("respond_topic", clientId + "/respond")
                .put("payload_plaintext_key", Base64.getEncoder().encodeToString(new byte[32]))
                .put("client_id", clientId)
                .put("mqtt_keep_alive_seconds", 60)
                .put("mqtt_disconnect_seconds", 3600)
                .put("mqtt_ping_timeout_millis", 10000)
                .put("mqtt_subscribe_timeout_seconds", 10)
                .put("client_rotate_overlap_seconds", 300);
        info.putObject("mqtt_credentials").put("username", clientId).put("password", "pass");
        return info;
    }

    private static String body(HttpRequest request) {
        StringBuilder body = new StringBuilder();
        request.bodyPublisher().orElseThrow().subscribe(new Flow.Subscriber<>() {
            public void onSubscribe(Flow.Subscription subscription) {
                subscription.request(Long.MAX_VALUE);
            }

            public void onNext(ByteBuffer item) {
                body.append(StandardCharsets.UTF_8.decode(item));
            }

            public void onError(Throwable throwable) {
            }

            public void onComplete() {
            }
        });
        return body.toString();
    }

    @Test
    void bootstrapSendsGeneratedIdentityAndConnectsWithTheDecryptedInfo() throws Exception {
        script(dir, "token.sh", "echo 'Bearer generated'");
        script(dir, "name.sh", "echo broker-one");
        script(dir, "resources.sh", "echo '[{\"name\": \"orders-db\", \"type\": \"postgres\"}]'");
        String config = """
                config:
                  cache_path: %1$s
                  bootstrap:
                    tenant_subdomain: demo
                    scripts_path: %1$s
                    execution_environment: sh <TALDENEX_BOOTSTRAP_SCRIPT>
                    authentication_token_generator: token.sh
                    broker_name_generator: name.sh
                    resources_generator: resources.sh
                resource_types:
                  postgres:
                    orders-db:
                      max_supported_version: "3"
                """.formatted(dir);
        try (AnnotationConfigApplicationContext context = BrokerHarness.context(dir, config, tenant(200))) {
            BrokerMqttClient client = context.getBean(BrokerBootstrapper.class)
                    .bootstrap(context.getBean(Mqtt5ClientOptions.LifecycleEvents.class));

            HttpRequest request = requests.getFirst();
            assertEquals("https://demo.broker-tenant.example/api/broker/bootstrap", request.uri().toString());
            assertEquals("Bearer generated", request.headers().firstValue("Authorization").orElseThrow());
            assertEquals("Bearer generated", request.headers().firstValue("X-Taldenex-Broker-Auth").orElseThrow());
            JsonNode body = JSON.readTree(body(request));
            assertEquals("broker-one", body.get("agent_name").asText());
            assertEquals("1.0.0", body.get("version").asText());
            assertEquals("[{\"name\":\"orders-db\",\"type\":\"postgres\"}]", body.get("resources").toString());
            assertEquals("{\"postgres\":{\"orders-db\":\"3\"}}", body.get("permissions").toString());
            assertEquals(clientId, client.connectionInfo().getClientId());
            assertEquals("pass", client.connectionInfo().getPassword());
            assertTrue(client.client().getIsConnected());
            client.client().stop();
            client.client().close();
        }
    }

    @Test
    void refusedBootstrapFailsWithStaticToken() throws Exception {
        try (AnnotationConfigApplicationContext context = BrokerHarness.context(dir,
                BrokerHarness.BOOTSTRAP.formatted(dir), tenant(401))) {
            BrokerRuntimeException failure = assertThrows(BrokerRuntimeException.class,
                    () -> context.getBean(BrokerBootstrapper.class).bootstrap(mock(Mqtt5ClientOptions.LifecycleEvents.class)));
            assertEquals(ErrorReason.BOOTSTRAP, failure.getReason());
            assertEquals("TOKEN x", requests.getFirst().headers().firstValue("Authorization").orElseThrow());
        }
    }
}
