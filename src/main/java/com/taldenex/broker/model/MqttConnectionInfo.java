/*
 * Holds the MQTT connection settings that Jackson reads from snake_case JSON keys. The username
 * and password are read through the nested credentials object. The Lombok-generated toString
 * leaves out the signing key and the payload key.
 */
package com.taldenex.broker.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MqttConnectionInfo {

    @JsonProperty("mqtt_endpoint")
    private String mqttEndpoint;

    @JsonProperty("mqtt_credentials")
    private MqttCredentials mqttCredentials;

    @JsonProperty("auth_token_key_name")
    private String authTokenKeyName;

    @ToString.Exclude
    @JsonProperty("auth_token_signing_key")
    private String authTokenSigningKey;

    @JsonProperty("request_topic")
    private String requestTopic;

    @JsonProperty("respond_topic")
    private String respondTopic;

    @ToString.Exclude
    @JsonProperty("payload_plaintext_key")
    private String payloadPlaintextKey;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("mqtt_keep_alive_seconds")
    private long mqttKeepAliveSeconds;

    @JsonProperty("mqtt_disconnect_seconds")
    private long mqttDisconnectSeconds;

    @JsonProperty("mqtt_ping_timeout_millis")
    private long mqttPingTimeoutMillis;

    @JsonProperty("mqtt_subscribe_timeout_seconds")
    private long mqttSubscribeTimeoutSeconds;

    @JsonProperty("client_rotate_overlap_seconds")
    private long clientRotateOverlapSeconds;

    /**
     * The initializer gives 20 when the JSON has no such key, while the long settings above stay 0
     * if absent.
     */
    @JsonProperty("max_credential_size_kb")
    private int maxCredentialSizeKB = 20;

    /**
     * JsonIgnore keeps these delegating getters out of serialized JSON; both throw
     * NullPointerException if mqttCredentials was never set.
     */
    @JsonIgnore
    public String getUsername() {
        return mqttCredentials.getUsername();
    }

    @JsonIgnore
    public String getPassword() {
        return mqttCredentials.getPassword();
    }
}
