/*
 * Logs shutdown and delegates it to the MQTT connection manager.
 */
package com.taldenex.broker.service;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor(staticName = "create")
@Slf4j
public class BrokerShutdown {

    @NonNull
    private final MqttConnectionManager connectionManager;

    public void stop() {
        log.info("Server access broker shutdown initiated...");
        connectionManager.shutdown();
        log.info("Server access broker shutdown successful.");
    }
}
