/*
 * Connects through the connection manager with the given lifecycle handler, then schedules
 * periodic cleanup of expired tracked requests. Any exception from either step is logged and
 * rethrown as a BrokerRuntimeException with FAIL status and a BOOTSTRAP reason. Instances come
 * from the Lombok builder, and null fields are rejected.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.ErrorReason;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class BrokerStartup {

    @NonNull
    private final MqttConnectionManager connectionManager;

    @NonNull
    private final Mqtt5ClientOptions.LifecycleEvents lifecycleEvents;

    @NonNull
    private final ScheduledExecutorService scheduler;

    @NonNull
    private final BrokerRequestTracker requestTracker;

    public void start() {
        try {
            log.info("Starting Taldenex server access broker....");
            connectionManager.retryConnect(lifecycleEvents);
            // The cleanup is scheduled only after retryConnect returns. It first runs five minutes
            // after that, and each later run starts five minutes after the previous one finishes.
            scheduler.scheduleWithFixedDelay(requestTracker::clearExpired, 5, 5, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.error("Exception encountered during broker startup. Exception error message: {}", e.getMessage(), e);
            // The original exception is kept as the cause.
            throw new BrokerRuntimeException(
                    "Connecting to MQTT broker failed.",
                    BrokerStatus.FAIL,
                    ErrorReason.BOOTSTRAP,
                    e
            );
        }
    }
}
