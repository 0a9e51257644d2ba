package com.taldenex.broker.service;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.OnConnectionFailureReturn;
import software.amazon.awssdk.crt.mqtt5.OnConnectionSuccessReturn;
import software.amazon.awssdk.crt.mqtt5.OnDisconnectionReturn;
import software.amazon.awssdk.crt.mqtt5.packets.ConnAckPacket;
import software.amazon.awssdk.crt.mqtt5.packets.DisconnectPacket;
import software.amazon.awssdk.crt.mqtt5.packets.DisconnectPacket.DisconnectReasonCode;

class BrokerLifecycleEventsTest {
    private final MqttConnectionManager manager = mock(MqttConnectionManager.class);
    private final BrokerLifecycleEvents events = BrokerLifecycleEvents.create(manager);
    private final Mqtt5Client client = mock(Mqtt5Client.class);

    private OnDisconnectionReturn disconnect(DisconnectReasonCode reason) {
        OnDisconnectionReturn disconnection = mock(OnDisconnectionReturn.class);
        if (reason != null) {
            DisconnectPacket packet = mock(DisconnectPacket.class);
            when(packet.getReasonCode()).thenReturn(reason);
            when(disconnection.getDisconnectPacket()).thenReturn(packet);
        }
        return disconnection;
    }

    @Test
    void serverReasonsToMoveOnRebootstrapAndOthersDoNot() {
        events.onDisconnection(client, disconnect(DisconnectReasonCode.NORMAL_DISCONNECTION));
        events.onDisconnection(client, disconnect(DisconnectReasonCode.NOT_AUTHORIZED));
        events.onDisconnection(client, disconnect(null));
        verify(manager, never()).rebootstrapAfterServerDisconnect(client, events);

        events.onDisconnection(client, disconnect(DisconnectReasonCode.SERVER_MOVED));
        events.onDisconnection(client, disconnect(DisconnectReasonCode.SERVER_SHUTTING_DOWN));
        events.onDisconnection(client, disconnect(DisconnectReasonCode.USE_ANOTHER_SERVER));
        verify(manager, times(3)).rebootstrapAfterServerDisconnect(client, events);
    }

    @Test
    void moreThanTenFailedConnectsInARowReconnect() {
        OnConnectionFailureReturn failure = mock(OnConnectionFailureReturn.class);
        OnConnectionSuccessReturn success = mock(OnConnectionSuccessReturn.class);
        when(success.getConnAckPacket()).thenReturn(mock(ConnAckPacket.class));
        for (int i = 0; i < 10; i++) {
            events.onConnectionFailure(client, failure);
        }
        events.onConnectionSuccess(client, success);
        for (int i = 0; i < 10; i++) {
            events.onConnectionFailure(client, failure);
        }
        verify(manager, never()).reconnect(client, events);

        events.onConnectionFailure(client, failure);
        verify(manager).reconnect(client, events);
    }
}
