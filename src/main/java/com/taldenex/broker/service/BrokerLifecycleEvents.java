/*
 * Receives MQTT5 client lifecycle callbacks, logs each one, and hands recovery to the connection
 * manager in two cases. After more than ten connect failures in a row it calls reconnect. When the
 * server disconnects with a reason code meaning it moved, is shutting down or wants another
 * server, it calls rebootstrapAfterServerDisconnect. A per-client failure counter lives in a
 * concurrent map: a success resets it and a failure increments it. The handler passes itself to
 * both manager calls, so the manager gets back this same instance and its counters.
 */
package com.taldenex.broker.service;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.crt.CRT;
import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;
import software.amazon.awssdk.crt.mqtt5.OnAttemptingConnectReturn;
import software.amazon.awssdk.crt.mqtt5.OnConnectionFailureReturn;
import software.amazon.awssdk.crt.mqtt5.OnConnectionSuccessReturn;
import software.amazon.awssdk.crt.mqtt5.OnDisconnectionReturn;
import software.amazon.awssdk.crt.mqtt5.OnStoppedReturn;
import software.amazon.awssdk.crt.mqtt5.packets.ConnAckPacket;
import software.amazon.awssdk.crt.mqtt5.packets.DisconnectPacket;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class BrokerLifecycleEvents
        implements Mqtt5ClientOptions.LifecycleEvents {

    /**
     * Receives the reconnect and re-bootstrap requests; Lombok rejects a null value with a
     * NullPointerException.
     */
    @NonNull
    private final MqttConnectionManager connectionManager;

    /**
     * Consecutive connect failures per client. Once more than 10 attempts have failed in a row, a reconnect via the
     * connection manager is tried.
     */
    private final Map<Mqtt5Client, AtomicInteger> connectFailCount = new ConcurrentHashMap<>(1);

    /**
     * These disconnect reason codes from the server indicate that we should retry to bootstrap.
     */
    private final Set<DisconnectPacket.DisconnectReasonCode> reasonsForReBootstrap = Set.of(
            DisconnectPacket.DisconnectReasonCode.SERVER_MOVED,
            DisconnectPacket.DisconnectReasonCode.SERVER_SHUTTING_DOWN,
            DisconnectPacket.DisconnectReasonCode.USE_ANOTHER_SERVER
    );

    @Override
    public void onAttemptingConnect(Mqtt5Client mqtt5Client, OnAttemptingConnectReturn onAttemptingConnectReturn) {
        log.info("Attempting to connect...");
    }

    @Override
    public void onConnectionSuccess(Mqtt5Client mqtt5Client, OnConnectionSuccessReturn onConnectionSuccessReturn) {
        ConnAckPacket ack = onConnectionSuccessReturn.getConnAckPacket();
        log.info("Connection success! sessionPresent: {}", ack.getSessionPresent());
        // computeIfAbsent creates an entry even when a client's first attempt succeeds; resetting
        // to 0 means a later failure streak counts from one again.
        AtomicInteger count = connectFailCount.computeIfAbsent(mqtt5Client, key -> new AtomicInteger());
        count.set(0);
    }

    @Override
    public void onConnectionFailure(Mqtt5Client mqtt5Client, OnConnectionFailureReturn onConnectionFailureReturn) {
        // The CRT name and description of the numeric error code are used only for the log line.
        int errorCode = onConnectionFailureReturn.getErrorCode();
        String errorName = CRT.awsErrorName(errorCode);
        String errorString = CRT.awsErrorString(errorCode);
        log.info("Connection failed! errorCode: {}, errorName: {}, errorString: {}", errorCode, errorName, errorString);

        AtomicInteger failCount = connectFailCount.computeIfAbsent(mqtt5Client, key -> new AtomicInteger());
        // incrementAndGet returns the new count, so reconnect first fires on the 11th consecutive
        // failure (count 11 > 10) and again on each further failure until onConnectionSuccess sets
        // the count back to 0.
        if (failCount.incrementAndGet() > 10) {
            // ongoing failure, reconnect
            connectionManager.reconnect(mqtt5Client, this);
        }
    }

    @Override
    public void onDisconnection(Mqtt5Client mqtt5Client, OnDisconnectionReturn onDisconnectionReturn) {
        int errorCode = onDisconnectionReturn.getErrorCode();
        String errorName = CRT.awsErrorName(errorCode);
        String errorString = CRT.awsErrorString(errorCode);
        // Defaults apply when the callback carries no disconnect packet; UNSPECIFIED_ERROR is not
        // in the re-bootstrap set, so such disconnects are only logged.
        DisconnectPacket.DisconnectReasonCode reasonCode = DisconnectPacket.DisconnectReasonCode.UNSPECIFIED_ERROR;
        String reasonString = DisconnectPacket.DisconnectReasonCode.UNSPECIFIED_ERROR.toString();

        DisconnectPacket disconnectPacket = onDisconnectionReturn.getDisconnectPacket();
        if (Objects.nonNull(disconnectPacket)) {
            reasonCode = disconnectPacket.getReasonCode();
            reasonString = disconnectPacket.getReasonString();
        }
        log.info("Broker disconnected! error code: {}, error name: {}, error string: {}, reason code: {}, reason string: {}",
                errorCode,
                errorName,
                errorString,
                reasonCode,
                reasonString
        );

        // Only a reason code taken from a server disconnect packet can match, because the default
        // above never does.
        if (reasonsForReBootstrap.contains(reasonCode)) {
            connectionManager.rebootstrapAfterServerDisconnect(mqtt5Client, this);
        }
    }

    @Override
    public void onStopped(Mqtt5Client mqtt5Client, OnStoppedReturn onStoppedReturn) {
        log.info("Stopped!");
    }

    /**
     * The constructor is private, so this is the only way to build the handler; a null manager is
     * rejected by Lombok.
     */
    public static BrokerLifecycleEvents create(
            @NonNull MqttConnectionManager connectionManager
    ) {
        return new BrokerLifecycleEvents(connectionManager);
    }
}
