package com.taldenex.broker.service;

import static com.taldenex.broker.service.BrokerHarness.request;
import static com.taldenex.broker.service.BrokerHarness.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.crt.CrtRuntimeException;
import software.amazon.awssdk.crt.mqtt5.packets.PublishPacket;

class MqttMessageHandlerTest {
    @TempDir
    Path dir;

    private static void assertFailure(ObjectNode reply, String status, String reason, String detail) {
        assertEquals(status, reply.get("status").asText());
        assertEquals(reason, reply.get("error_reason").asText());
        assertTrue(reply.get("error_detail").asText().contains(detail), reply.get("error_detail").asText());
    }

    private String localResource(String script) {
        return """
                resource_types:
                  postgres:
                    orders-db:
                      execution_environment: sh <TALDENEX_PERMISSION_SCRIPT>
                      max_supported_version: local
                      checkout_script: %s
                """.formatted(script);
    }

    @Test
    void localScriptCheckoutRepliesWithEncryptedCredential() throws Exception {
        Path checkout = script(dir, "checkout.sh", "printf 'secret-%s' \"$DB_USER\"");
        try (BrokerHarness broker = new BrokerHarness(dir, localResource(checkout.toString()))) {
            String request = request("postgres", "orders-db", null, 0, 10)
                    .replace("\"environment\": {}", "\"environment\": {\"DB_USER\": \"YWxpY2U=\"}");
            ObjectNode reply = broker.send(request);

            assertEquals("SUCCESS", reply.get("status").asText());
            assertEquals("secret-alice", reply.get("credential").asText());
            assertEquals("client-1", reply.get("client_id").asText());
            assertEquals("checkout", reply.get("action").asText());
        }
    }

    @Test
    void downloadedScriptIsCheckedCachedAndKeptApartFromDrafts() throws Exception {
        String config = """
                resource_types:
                  postgres:
                    reports-db:
                      max_supported_version: "2"
                      file_extension: sh
                """;
        try (BrokerHarness broker = new BrokerHarness(dir, config);
             BrokerHarness.ScriptServer server = new BrokerHarness.ScriptServer()) {
            String url = server.url("/scripts/v1.sh");
            assertFailure(broker.send(request("postgres", "reports-db", url, 1, 10)), "FAIL", "ACTION_SCRIPT_RETRIEVAL",
                    "status code: 404");
            assertFalse(Files.exists(dir.resolve("postgres-reports-db-p1-checkout-1.sh")));
            server.scripts.put("v1.sh", "#!/bin/sh\necho final");
            server.scripts.put("bad.sh", "#!/bin/sh\necho tampered");

            assertEquals("final\n", broker.send(request("postgres", "reports-db", url, 1, 10)).get("credential").asText());
            assertEquals("final\n", broker.send(request("postgres", "reports-db", url, 1, 10)).get("credential").asText());
            assertEquals(1, server.downloads.get());
            Path cached = dir.resolve("postgres-reports-db-p1-checkout-1.sh");
            assertTrue(Files.isExecutable(cached));

            String draft = request("postgres", "reports-db", url, 1, 10).replace("\"version\"", "\"isDraft\": true, \"version\"");
            assertFailure(broker.send(draft), "FAIL", "ACTION_SCRIPT_RETRIEVAL", "final version of the script already exists");
            assertEquals("final\n", broker.send(draft.replace("\"version\": 1", "\"version\": 2")).get("credential").asText());
            assertTrue(Files.exists(dir.resolve("postgres-reports-db-p1-checkout-2-draft.sh")));

            assertFailure(broker.send(request("postgres", "reports-db", url, 3, 10)), "FAIL", "ACTION_SCRIPT_RETRIEVAL",
                    "greater than the maximum version: 2");
            assertFailure(broker.send(request("postgres", "reports-db", server.url("/scripts/bad.sh"), 2, 10)),
                    "FAIL", "ACTION_SCRIPT_RETRIEVAL", "does not match checksum");
            assertFalse(Files.exists(dir.resolve("postgres-reports-db-p1-checkout-2.sh")));
        }
    }

    @Test
    void failedCommandSendsStandardErrorOrPutsItInTheDetail() throws Exception {
        Path checkout = script(dir, "checkout.sh", "[ -n \"$BIG\" ] && head -c 100000 /dev/zero | tr '\\0' e >&2; "
                + "echo \"out-$ERR\"; [ -n \"$ERR\" ] && echo \"denied-$ERR\" >&2; exit 3");
        try (BrokerHarness broker = new BrokerHarness(dir, localResource(checkout.toString()));
             BrokerHarness.ScriptServer server = new BrokerHarness.ScriptServer()) {
            String request = request("postgres", "orders-db", null, 0, 10);
            String withLog = request.replace("\"environment\": {}", "\"errorLogUrl\": \"%s\", \"environment\": {\"ERR\": \"MQ==\"}");

            assertFailure(broker.send(withLog.formatted(server.url("/errorlog/one"))), "FAIL", "COMMAND_EXECUTION",
                    "standard error output sent to " + server.url("/errorlog/one"));
            assertEquals("denied-1\n", server.errorLogs.get("one"));
            assertFailure(broker.send(withLog.replace("ERR", "BIG").formatted(server.url("/errorlog/big"))), "FAIL",
                    "COMMAND_EXECUTION", "standard error output sent to");
            assertEquals(100000, server.errorLogs.get("big").length());
            assertFailure(broker.send(withLog.formatted(server.url("/refused"))), "FAIL", "COMMAND_EXECUTION",
                    "Truncated standard error output: \ndenied-1\n");
            assertFailure(broker.send(request), "FAIL", "COMMAND_EXECUTION", "Truncated standard error output: \nout-\n");
        }
    }

    @Test
    void guardsAnswerWithTheirReason() throws Exception {
        Path checkout = script(dir, "checkout.sh", "[ \"$BIG\" = 1 ] && head -c 30000 /dev/zero | tr '\\0' a; sleep \"${SLEEP:-0}\"");
        String config = localResource(checkout.toString()) + """
                    missing-db:
                      max_supported_version: local
                      checkout_script: %s
                """.formatted(dir.resolve("missing.sh"));
        try (BrokerHarness broker = new BrokerHarness(dir, config)) {
            broker.receive(request("postgres", "orders-db", null, 0, 59), 60);
            assertFailure(broker.nextReply(), "FAIL", "MESSAGE_EXPIRED", "expires in 60 seconds");
            assertFailure(broker.send(request("mysql", "orders-db", null, 0, 10)), "FAIL", "RESOURCE_NOT_SUPPORTED", "mysql");
            assertFailure(broker.send(request("postgres", "missing-db", null, 0, 10)), "FAIL", "ACTION_SCRIPT_RETRIEVAL",
                    "does not exist");
            String request = request("postgres", "orders-db", null, 0, 1).replace("{}", "{%s}");
            assertFailure(broker.send(request.formatted("\"BIG\": \"MQ==\"")), "SUCCESS_WITH_ERROR", "CREDENTIAL",
                    "exceeds the max allowable credential size: 20480 bytes");
            assertFailure(broker.send(request.formatted("\"SLEEP\": \"NQ==\"")), "FAIL", "COMMAND_EXECUTION",
                    "did not complete within 1 seconds");

            ObjectNode reply = broker.send("{\"messageId\": \"partial-1\", \"permission\": \"not an object\"}");
            assertEquals("partial-1", reply.get("message_id").asText());
            assertEquals("FAIL", reply.get("status").asText());
        }
    }

    @Test
    void redeliveredRequestRunsOnceAndEveryPathReleasesTheClient() throws Exception {
        Path runs = dir.resolve("runs");
        Path checkout = script(dir, "checkout.sh", "echo run >> " + runs);
        try (BrokerHarness broker = new BrokerHarness(dir, localResource(checkout.toString()))) {
            InUseClientManager inUse = broker.context.getBean(InUseClientManager.class);
            String request = request("postgres", "orders-db", null, 0, 10);
            doThrow(new CrtRuntimeException("client closed")).doReturn(null)
                    .when(broker.client).publish(any(PublishPacket.class));
            assertEquals("SUCCESS", broker.send(request).get("status").asText());

            broker.receive(request, 60);
            broker.receive("not json", 60);
            broker.receive("[\"no messageId\"]", 60);
            broker.receive("null", 60);
            verify(broker.client, after(500).times(1)).publish(any(PublishPacket.class));
            assertEquals(1, Files.readAllLines(runs).size());
            assertEquals(0, inUse.getCount(broker.client));
        }
    }

    @Test
    void requestsAfterShutdownAreIgnored() throws Exception {
        Path runs = dir.resolve("runs");
        Path checkout = script(dir, "checkout.sh", "echo run >> " + runs);
        try (BrokerHarness broker = new BrokerHarness(dir, localResource(checkout.toString()))) {
            broker.context.getBean(ShutdownSignaler.class).signalShutdown();
            broker.receive(request("postgres", "orders-db", null, 0, 10), 60);

            verify(broker.client, after(500).never()).publish(any(PublishPacket.class));
            assertFalse(Files.exists(runs));
        }
    }

    @Test
    void demoModeRunsTheDownloadedScriptDirectly() throws Exception {
        try (BrokerHarness broker = new BrokerHarness(dir, "");
             BrokerHarness.ScriptServer server = new BrokerHarness.ScriptServer()) {
            server.scripts.put("demo.sh", "#!/bin/sh\necho \"demo-$0\"");
            ObjectNode reply = broker.send(request("any-type", "any-name", server.url("/scripts/demo.sh"), 7, 10));

            assertEquals("SUCCESS", reply.get("status").asText());
            assertEquals("demo-" + dir.resolve("any-type-any-name-p1-checkout-7") + "\n", reply.get("credential").asText());
        }
    }
}
