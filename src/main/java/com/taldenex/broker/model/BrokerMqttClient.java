/*
 * Pairs an MQTT 5 client with its MqttConnectionInfo as one immutable value.
 */
package com.taldenex.broker.model;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;

public record BrokerMqttClient(Mqtt5Client client,
                               MqttConnectionInfo connectionInfo) {
}
