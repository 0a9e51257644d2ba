package com.taldenex.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.broker.model.Constants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the stand-ins of stubs/start.sh, as the service wrapper does: main, then stop.
 */
class WindowsServiceBrokerTest {
    @TempDir
    Path dir;

    @Test
    @Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void stopClosesTheClientThatMainConnected() throws Exception {
        Path config = Files.writeString(dir.resolve("broker-config.yml"), """
                config:
                  cache_path: %s
                  bootstrap:
                    tenant_subdomain: demo
                    port: 8443
                    authentication_token: demo-token
                """.formatted(dir));
        System.setProperty(Constants.BROKER_CONFIG_PROPERTY_KEY, config.toString());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream standardError = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            WindowsServiceBroker.main(new String[0]);
            assertTrue(log.toString().contains("Subscribed to topic"), log::toString);
            WindowsServiceBroker.stop();
            for (int i = 0; i < 50 && !log.toString().contains("Stopped!"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(standardError);
        }
        assertTrue(log.toString().contains("Stopped!"), log::toString);
        assertTrue(log.toString().contains("Server access broker shutdown successful."), log::toString);
    }
}
