package com.taldenex.broker.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

class ErrorLogSenderTest {
    private final ErrorLogSender sender = ErrorLogSender.create(HttpClient.newHttpClient());

    @Test
    void onlyAnAcceptedUploadCountsAsSent() throws Exception {
        try (BrokerHarness.ScriptServer server = new BrokerHarness.ScriptServer()) {
            assertTrue(sender.send(server.url("/errorlog/accepted"), "denied"));
            assertEquals("denied", server.errorLogs.get("accepted"));
            assertFalse(sender.send(server.url("/refused"), "denied"));
        }
        assertFalse(sender.send("not a url", "denied"));
    }
}
